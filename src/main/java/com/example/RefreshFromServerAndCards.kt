/*
 * Silently refreshes from the server, then ensures the digital card photos are ready.
 */
package com.example

import com.example.ui.viewmodel.MainViewModel

fun refreshFromServerAndCards(viewModel: MainViewModel) {
    viewModel.refreshFromServerSilently()
    viewModel.ensureDigitalCardsPhotosReady()
}
