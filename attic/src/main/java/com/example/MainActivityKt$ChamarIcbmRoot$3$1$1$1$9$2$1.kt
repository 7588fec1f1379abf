package com.example

import com.example.ui.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Corpo de coroutine que atualiza os dados do servidor sem feedback visual.
 */
fun refreshSilently(viewModel: MainViewModel): suspend CoroutineScope.() -> Unit = {
        viewModel.refreshFromServerSilently()
    }
