package com.example

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

/**
 * Corpo de coroutine que volta uma tela na pilha de navegação.
 */
fun popBackStackNine(navController: NavHostController): suspend CoroutineScope.() -> Unit = {
        navController.popBackStack()
    }
