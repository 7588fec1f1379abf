/*
 * Removes the current back stack entry and discards popBackStack's Boolean result.
 */
package com.example

import androidx.navigation.NavHostController

private fun popBackStack17(navController: NavHostController) {
    navController.popBackStack()
}
