// Stand-in for the AppDynamics agent's Instrumentation, which instrumented click lambdas call.
package com.appdynamics.eumagent.runtime;

public final class Instrumentation {
    private Instrumentation() {
    }

    /** Reports a click by printing its text and tag. */
    public static void trackClickEvent(String text, String tag) {
        System.out.println("Appdynamics click: text=" + text + " tag=" + tag);
    }
}
