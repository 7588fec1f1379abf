/*
 * Has the view model load the intercessor portal data.
 */
package com.example

import com.example.ui.viewmodel.MainViewModel

suspend fun loadIntercessorPortal(viewModel: MainViewModel) {
            // The call takes no arguments and passes nothing back.
            viewModel.loadIntercessorPortalData()
        }
