/*
 * Pops the top navigation destination and ignores popBackStack's Boolean result.
 */
package com.example

import androidx.navigation.NavHostController

private fun popBackStack11(navController: NavHostController) {
    navController.popBackStack()
}
