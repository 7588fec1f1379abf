/*
 * Opens the forced password change screen in place of the superadmin home.
 */
package com.example

import androidx.navigation.NavHostController

suspend fun forceChangePasswordFromSuperadminHome(navController: NavHostController) {
                navController.navigate("force_change_password") {
                    // Inclusive popping also removes superadmin_home, so back cannot return there.
                    popUpTo("superadmin_home") { inclusive = true }
                }
            }
