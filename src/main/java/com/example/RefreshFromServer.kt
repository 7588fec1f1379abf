/*
 * Asks the view model for a silent refresh from the server.
 */
package com.example

import com.example.ui.viewmodel.MainViewModel

suspend fun refreshFromServer(viewModel: MainViewModel) {
                    // This is the view model's only call here, and nothing is returned.
                    viewModel.refreshFromServerSilently()
                }
