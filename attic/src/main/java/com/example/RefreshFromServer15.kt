/*
 * Hands off to the view model's refreshFromServerSilently without suspending or returning
 * anything.
 */
package com.example

import com.example.ui.viewmodel.MainViewModel

private fun refreshFromServer15(viewModel: MainViewModel) {
    viewModel.refreshFromServerSilently()
}
