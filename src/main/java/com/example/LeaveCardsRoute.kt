/*
 * Goes back one destination on the given navigation controller.
 */
package com.example

import androidx.navigation.NavHostController

suspend fun leaveCardsRoute(navController: NavHostController) {
                                // The Boolean telling whether anything was popped is not used.
                                navController.popBackStack()
                            }
