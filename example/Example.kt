/*
 * Composable with a Button whose onClick lambda is labelled "OK" and a rememberNavController()
 * call, both calls the IR transformer targets.
 */
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.compose.rememberNavController

@Composable
fun Greeting() {
    val navController = rememberNavController()
    Button(onClick = { navController.navigate("details") }, modifier = Modifier) {
        Text("OK")
    }
}
