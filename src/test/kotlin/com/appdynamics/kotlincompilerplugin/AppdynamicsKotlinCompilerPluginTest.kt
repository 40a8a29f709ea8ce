/*
 * Compiles small Compose sources with the real Kotlin JVM compiler and the plugin loaded, then
 * disassembles the output with javap and checks the text. Each test builds a source string from
 * the shared imports and calls compile with the full classpath or a reduced one. It then inspects
 * the compiler messages or the bytecode, often narrowed to one method through Result.method.
 * Removing classpath entries is how tests model a project without Compose or without the
 * com.appdynamics classes.
 */
package com.appdynamics.kotlincompilerplugin

import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Files
import java.util.spi.ToolProvider

/** Compiles Compose sources with the real compiler and the plugin, and reads the compiled classes. */
class AppdynamicsKotlinCompilerPluginTest {
    /**
     * method keeps every blank-line-separated block of the javap text that contains " name(" and
     * rejoins them, so overloads of one name come back together.
     */
    private class Result(val messages: String, val bytecode: String) {
        /** The javap text of the methods named [name]. */
        fun method(name: String) = bytecode.split("\n\n").filter { it.contains(" $name(") }.joinToString("\n\n")
    }

    /**
     * Each entry is one classpath element, so tests can filter entries out or subtract one to hide
     * a library from the compiler.
     */
    private val classPath = System.getProperty("surefire.test.class.path").split(File.pathSeparator)
    /**
     * The directory or jar that holds the registrar, passed to -Xplugin so the compiler loads the
     * plugin from it.
     */
    private val pluginClasses = classesOf(AppdynamicsKotlinCompilerPluginRegistrar::class.java)

    /** test-classes, which holds the runtime's stand-ins from stubs/ */
    private val stubs = classesOf(AppdynamicsKotlinCompilerPluginTest::class.java)

    /**
     * The code-source location is the classes directory or jar the class was loaded from.
     */
    private fun classesOf(type: Class<*>) = File(type.protectionDomain.codeSource.location.toURI()).path

    /**
     * Extra options go before the source path; the output directory is created by the compiler
     * under a fresh temporary directory.
     */
    private fun compile(source: String, classPath: List<String> = this.classPath, vararg options: String): Result {
        val dir = Files.createTempDirectory("appdynamics").toFile()
        val file = File(dir, "Screen.kt").apply { writeText(source) }
        val out = File(dir, "out")
        val messages = ByteArrayOutputStream()
        // With -no-stdlib and -no-reflect, the standard library comes only from the given
        // classpath, which is why a stdlib-only classpath still compiles.
        val exitCode = K2JVMCompiler().exec(
            PrintStream(messages), "-Xplugin=$pluginClasses", "-no-stdlib", "-no-reflect", "-jvm-target", "17",
            "-classpath", classPath.joinToString(File.pathSeparator), "-d", out.path, *options, file.path,
        )
        // The compiler output is the failure message, so a failed compile shows its diagnostics.
        assertEquals(ExitCode.OK, exitCode, messages.toString())
        val classes = out.walk().filter { it.extension == "class" }.map { it.path }.toList()
        val bytecode = StringWriter()
        // -c prints bytecode and -p includes private members such as lambda bodies; every class
        // file is disassembled in one run.
        ToolProvider.findFirst("javap").get().run(PrintWriter(bytecode), PrintWriter(System.err), "-c", "-p", *classes.toTypedArray())
        return Result(messages.toString(), bytecode.toString())
    }

    private val imports = """
        import androidx.compose.material.Button
        import androidx.compose.material.Surface
        import androidx.compose.material.Text
        import androidx.compose.runtime.Composable
        import androidx.compose.ui.Modifier
        import androidx.navigation.compose.rememberNavController
    """.trimIndent()

    @Test
    fun `the compiler loads the plugin, which reports its start and finish`() {
        // A composable with no Button or navigation call, so only the start and finish messages
        // are checked.
        val result = compile("$imports\n@Composable fun Screen() { Text(\"Hello\") }")

        assertTrue(result.messages.contains("Instrumentation started"), result.messages)
        assertTrue(result.messages.contains("Instrumentation finished"), result.messages)
    }

    @Test
    fun `without Compose the plugin warns and the source still compiles`() {
        // Only kotlin-stdlib jars stay on the classpath, so Compose's Modifier cannot be resolved.
        val result = compile("fun main() = println(\"Hello\")", classPath.filter { File(it).name.startsWith("kotlin-stdlib-") })

        assertTrue(result.messages.contains("warning: NoClassDefFound of androidx.compose.ui.Modifier found, no need to run", ignoreCase = true), result.messages)
        assertTrue(result.bytecode.contains("public static final void main()"))
    }

    @Test
    fun `without the runtime the plugin warns and leaves the code as written`() {
        // Subtracting test-classes hides the com.appdynamics classes while Compose stays
        // available.
        val result = compile(
            "$imports\n@Composable fun Screen() { Button(onClick = { println(1) }, modifier = Modifier) { Text(\"OK\") } }",
            classPath - stubs,
        )

        assertTrue(result.messages.contains("warning: NoClassDefFound com.appdynamics.compose.Modifier.AppdynamicsTag()", ignoreCase = true), result.messages)
        assertFalse(result.bytecode.contains("AppdynamicsTag"))
        assertFalse(result.bytecode.contains("trackClickEvent"))
    }

    /**
     * The empty string runs with the default language version and "1.9" passes -language-version
     * 1.9, so both paths are checked.
     */
    @ParameterizedTest
    @ValueSource(strings = ["", "1.9"])
    fun `Button click lambdas report their label and tag`(languageVersion: String) {
        // Five buttons: a labelled lambda, one with an early labelled return, one with empty
        // content, a function reference and one nested in Surface's content.
        val source = """
            $imports
            @Composable fun Screen(flag: Boolean) {
                Button(onClick = { println("saving") }) { Text("Save") }
                Button(onClick = { if (flag) return@Button; println("late") }) { Text("Early") }
                Button(onClick = { println("icon") }) { }
                Button(onClick = ::save) { Text("Reference") }
                Surface { Button(onClick = { println("nested") }) { Text("Nested") } }
            }
            fun save() = println("saved")
        """.trimIndent()
        val options = if (languageVersion.isEmpty()) emptyArray() else arrayOf("-language-version", languageVersion)
        val bytecode = compile(source, classPath, *options).bytecode

        // The tracking call is the first thing that the lambda does.
        fun reported(label: String) = Regex("\\s0: ldc[^\\n]*// String\\s*$label\\n[^\\n]*// String _anonymous_\\n[^\\n]*trackClickEvent").containsMatchIn(bytecode)
        assertTrue(reported("Save"), bytecode)
        // The empty-content button is reported with an empty label, since no Text call is found.
        assertTrue(reported(""), bytecode)
        assertTrue(reported("Nested"), bytecode)
        // The return@Button cannot skip tracking because the tracking call is placed before the
        // lambda's own statements.
        assertTrue(reported("Early"), bytecode)
        // Four, not five: the ::save reference is not a lambda literal, and no lambda is
        // instrumented twice.
        assertEquals(4, Regex("trackClickEvent").findAll(bytecode).count(), bytecode)
    }

    @Test
    fun `Modifier arguments in composables carry the composable's name`() {
        val result = compile(
            """
            $imports
            import androidx.compose.foundation.layout.padding
            import androidx.compose.ui.unit.dp
            @Composable fun Screen() {
                Text("given", modifier = Modifier.padding(4.dp))
                Text("omitted")
                Tagged(null)
            }
            @Composable fun Tagged(modifier: Modifier?) = println(modifier)
            fun plain() = Text("not composable", modifier = Modifier)
            """.trimIndent(),
        )

        val screen = result.method("Screen")
        // Exactly two tag calls in Screen carry the string Screen as the name.
        assertEquals(2, Regex("// String Screen\\n[^\\n]*AppdynamicsModifier.AppdynamicsTag").findAll(screen).count(), screen)
        assertEquals(1, Regex("Modifier.then").findAll(screen).count(), screen)
        assertEquals(1, Regex("PaddingKt").findAll(screen).count(), screen)
        // plain is not composable, so its Modifier argument gets no tag.
        assertFalse(result.method("plain").contains("AppdynamicsTag"), result.method("plain"))
    }

    @Test
    fun `a call chained onto AppdynamicsTag is left as written`() {
        val screen = compile(
            "$imports\n@Composable fun Screen() { com.appdynamics.compose.AppdynamicsModifier.AppdynamicsTag(Modifier, \"manual\").then(Modifier) }",
        ).method("Screen")

        // The written call's own Modifier argument is tagged before it; what follows it is the then() call.
        val chained = screen.substringAfter("// String manual")
        // After the written "manual" call only that one AppdynamicsTag remains, so the chained
        // result is not tagged again.
        assertEquals(1, Regex("AppdynamicsTag").findAll(chained).count(), screen)
        assertFalse(chained.contains("String Screen"), screen)
    }

    @Test
    fun `rememberNavController is replaced by the runtime's observable one`() {
        val screen = compile("$imports\n@Composable fun Screen() { val navController = rememberNavController(); println(navController) }").method("Screen")

        // The call site now invokes the observer's function from its file facade class, and the
        // original call is gone.
        assertTrue(screen.contains("AppdynamicsNavigationObserverKt.rememberNavControllerWithAppdynamicsObservable"), screen)
        assertFalse(screen.contains("NavHostControllerKt.rememberNavController"), screen)
    }
}
