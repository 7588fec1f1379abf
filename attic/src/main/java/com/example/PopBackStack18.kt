/*
 * Pops one destination; popBackStack's Boolean result is not checked.
 */
package com.example

import androidx.navigation.NavHostController

private fun popBackStack18(navController: NavHostController) {
    navController.popBackStack()
}
