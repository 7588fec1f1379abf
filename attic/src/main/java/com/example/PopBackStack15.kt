/*
 * Pops the top back stack entry and drops popBackStack's Boolean result.
 */
package com.example

import androidx.navigation.NavHostController

private fun popBackStack15(navController: NavHostController) {
    navController.popBackStack()
}
