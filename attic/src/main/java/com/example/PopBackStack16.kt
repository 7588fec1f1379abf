/*
 * Goes back one navigation destination and ignores whether the pop succeeded.
 */
package com.example

import androidx.navigation.NavHostController

private fun popBackStack16(navController: NavHostController) {
    navController.popBackStack()
}
