/*
 * Navigates to the "login" route on the given controller.
 */
package com.example

import androidx.navigation.NavHostController

suspend fun navigateToLogin(navController: NavHostController) {
                    // With no options, earlier back stack entries stay in place.
                    navController.navigate("login")
                }
