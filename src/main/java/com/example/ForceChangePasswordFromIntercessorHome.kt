/*
 * Opens the forced password change screen in place of the intercessor home.
 */
package com.example

import androidx.navigation.NavHostController

suspend fun forceChangePasswordFromIntercessorHome(navController: NavHostController) {
                navController.navigate("force_change_password") {
                    // Inclusive popping also removes intercessor_home, so back cannot return
                    // there.
                    popUpTo("intercessor_home") { inclusive = true }
                }
            }
