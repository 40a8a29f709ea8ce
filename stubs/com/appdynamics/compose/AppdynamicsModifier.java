// Stand-in for the AppDynamics runtime's AppdynamicsModifier, which the plugin's tag calls target.
package com.appdynamics.compose;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

public final class AppdynamicsModifier {
    private AppdynamicsModifier() {
    }

    /** Returns the modifier tagged with the composable's name. */
    public static Modifier AppdynamicsTag(Modifier modifier, String name) {
        return TestTagKt.testTag(modifier, name);
    }
}
