/*
 * Launches a coroutine that fetches the slide state for the given code and always applies a
 * successful result to the view model. The reportError flag decides whether the checking flag is
 * toggled. It also decides whether a failure marks the slide inactive locally and in slideStore
 * and shows the message.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.data.repository.ActionResult
import kotlinx.coroutines.launch

fun MainViewModel.refreshProfessorSlideState(clean: String, reportError: Boolean) {
    viewModelScope.launch {
        if (reportError) _isCheckingSlideState.value = true
        try {
            when (val res = syncRepository.fetchProfessorSlideState(clean, inMemorySessionPassword)) {
                is ActionResult.Success -> {
                    applyRemoteSlideStateDto(res.data)
                    val slideResponse = res.data
                    // Aviso de slide inativo vindo do servidor não é tratado como erro.
                    if (reportError && slideResponse?.slideActive != true &&
                        res.message.isNotBlank() && res.message.contains("não está ativo", ignoreCase = true)
                    ) {
                        _slideError.value = null
                    } else if (slideResponse?.slideActive == true) {
                        _slideError.value = null
                    }
                }
                is ActionResult.Error -> {
                    // Silent refreshes ignore failures and keep the last known state.
                    if (reportError) {
                        _isSlideActive.value = false
                        _slideRemoteState.value = ProfessorSlideRemoteState(false)
                        slideStore.setSlideActive(clean, false)
                        _slideError.value = res.message
                    }
                }
            }
        } finally {
            // This runs in finally so the checking flag resets even when the fetch throws.
            if (reportError) _isCheckingSlideState.value = false
        }
    }
}
