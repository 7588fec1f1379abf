package com.example

import com.example.ui.viewmodel.MainViewModel

fun refreshFromServerAndCards16(viewModel: MainViewModel) {
    viewModel.refreshFromServerSilently()
    viewModel.ensureDigitalCardsPhotosReady()
}
