/*
 * Navigates back by popping the top entry and ignores the Boolean result.
 */
package com.example

import androidx.navigation.NavHostController

private fun popBackStack19(navController: NavHostController) {
    navController.popBackStack()
}
