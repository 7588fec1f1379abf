/*
 * Navigates back one entry; whether anything was popped is not checked.
 */
package com.example

import androidx.navigation.NavHostController

private fun popBackStack14(navController: NavHostController) {
    navController.popBackStack()
}
