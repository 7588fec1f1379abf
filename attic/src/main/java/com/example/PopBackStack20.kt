/*
 * Pops the current destination off the back stack and discards its Boolean result.
 */
package com.example

import androidx.navigation.NavHostController

private fun popBackStack20(navController: NavHostController) {
    navController.popBackStack()
}
