// Stand-in for the AppDynamics runtime's navigation observer, which replaces rememberNavController().
package com.appdynamics.compose;

import androidx.navigation.NavHostController;
import androidx.navigation.compose.ComposeNavigator;
import androidx.navigation.compose.DialogNavigator;

public final class AppdynamicsNavigationObserverKt {
    private AppdynamicsNavigationObserverKt() {
    }

    /** Returns a NavHostController for composable and dialog destinations that prints each destination change. */
    public static NavHostController rememberNavControllerWithAppdynamicsObservable() {
        NavHostController navController = new NavHostController();
        navController.getNavigatorProvider().addNavigator(new ComposeNavigator());
        navController.getNavigatorProvider().addNavigator(new DialogNavigator());
        navController.addOnDestinationChangedListener((controller, destination, arguments) ->
                System.out.println("Appdynamics navigation: " + destination.getRoute()));
        return navController;
    }
}
