/*
 * Removes the current destination from the back stack and discards popBackStack's Boolean result.
 */
package com.example

import androidx.navigation.NavHostController

private fun popBackStack12(navController: NavHostController) {
    navController.popBackStack()
}
