/*
 * Opens the forced password change screen in place of the professor home.
 */
package com.example

import androidx.navigation.NavHostController

suspend fun forceChangePasswordFromProfessorHome(navController: NavHostController) {
                navController.navigate("force_change_password") {
                    // Inclusive popping also removes professor_home, so back cannot return there.
                    popUpTo("professor_home") { inclusive = true }
                }
            }
