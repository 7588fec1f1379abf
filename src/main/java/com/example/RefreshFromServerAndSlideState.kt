/*
 * Silently refreshes from the server, then updates the professor slide state.
 */
package com.example

import com.example.ui.viewmodel.MainViewModel

suspend fun refreshFromServerAndSlideState(viewModel: MainViewModel) {
                    // The server refresh is called first, before the slide-state update.
                    viewModel.refreshFromServerSilently()
                    // First parameter left at its default, second passed explicitly
                    viewModel.refreshProfessorSlideState(reportError = false)
                }
