/*
 * Keeps location-error and missing-location dialog state in MutableStateFlows and looks up a CEP
 * through SyncRepository on a coroutine, returning the outcome through callbacks rather than
 * through that state.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.SyncRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application
) : AndroidViewModel(application) {

    // ---------- State ----------
    private val _locationError = MutableStateFlow<String?>(null)
    private val _missingLocationDialogVisible = MutableStateFlow(false)

    // Sync Repository
    private val syncRepository = SyncRepository(application)

    /**
     * Consulta o CEP online e entrega o resultado (ou a mensagem de erro) via callback
     */
    fun lookupCepForProfessor(
        cepInput: String,
        onError: (String) -> Unit = {},
        onResult: (com.example.data.remote.ViaCepResponse) -> Unit
    ) {
        val cep = com.example.core.util.BrazilianValidators.digitsOnly(cepInput)
        // The check runs on the digits only, so "01310-100" becomes "01310100" and passes. Any
        // other length fails at once, with no coroutine started.
        if (cep.length != 8) {
            onError("Digite um CEP válido com 8 dígitos.")
            return
        }
        
        // Any earlier location error is cleared before a new lookup starts.
        _locationError.value = null
        // The lookup runs in viewModelScope, so it is cancelled when the ViewModel is cleared, and
        // neither callback then runs.
        viewModelScope.launch {
            val result = syncRepository.lookupCepOnline(cep)
            when (result) {
                is com.example.data.repository.ActionResult.Success -> onResult(result.data)
                is com.example.data.repository.ActionResult.Error -> onError(result.message)
            }
        }
    }

    /**
     * Fecha o diálogo de localização ausente
     */
    fun dismissMissingLocationDialog() {
        // Only hides the dialog.
        _missingLocationDialogVisible.value = false
    }

    /**
     * Limpa a mensagem de erro de localização
     */
    fun clearLocationError() {
        // Only resets the error.
        _locationError.value = null
    }
}
