/*
 * Validates and saves the professor's class location, and clears a pending remote
 * re-authentication prompt. City, UF and radius are checked before any work starts; a coroutine
 * then reloads the IBGE city catalog, geocodes the address when online, builds a
 * ProfessorLocationConfig and passes it to the sync repository. The outcome is published through
 * shared StateFlows: the saved location, the saving flag, the error text and the missing-location
 * dialog. If the local course server is running, it also receives the new config. The remote
 * re-auth flows are cleared only while no confirmation is underway.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ChamarIcbmApp
import com.example.core.util.BrazilianCityDirectory
import com.example.core.util.BrazilianValidators
import com.example.core.util.CityUfValidation
import com.example.core.util.GeoLocationHelper
import com.example.core.util.ProfessorLocationConfig
import com.example.data.local.UserEntity
import com.example.data.remote.NetworkMonitor
import com.example.data.repository.ActionResult
import com.example.data.repository.IcbmRepository
import com.example.data.repository.SyncRepository
import com.example.server.LocalCourseHttpServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Marked volatile so a value written on one thread is visible to the coroutine that passes it,
     * possibly null, to the sync repository when saving.
     */
    @Volatile
    private var inMemorySessionPassword: String? = null

    private val app = application as ChamarIcbmApp
    private val repository: IcbmRepository = app.repository
    private val syncRepository: SyncRepository = app.syncRepository
    private val networkMonitor: NetworkMonitor = app.networkMonitor
    private val localServer: LocalCourseHttpServer = app.localServer

    private val _currentUser = MutableStateFlow<UserEntity?>(null)

    private val _pendingRemoteReauth = MutableStateFlow<PendingRemoteReauth?>(null)
    private val _isConfirmingRemoteReauth = MutableStateFlow(false)
    private val _remoteReauthError = MutableStateFlow<String?>(null)

    private val _professorLocation = MutableStateFlow<ProfessorLocationConfig?>(null)

    private val _isSavingLocation = MutableStateFlow(false)

    private val _missingLocationDialogVisible = MutableStateFlow(false)
    private val _locationError = MutableStateFlow<String?>(null)

    // ===================================
    // PROFESSOR CONFIG ACTIONS
    // ===================================

    fun saveProfessorLocation(
        cep: String,
        street: String,
        number: String,
        neighborhood: String,
        city: String,
        stateUf: String,
        radiusMetersInput: String,
        onSaved: () -> Unit
    ) {
        // Returns silently, with no feedback, when no user is set; only a logged-in professor gets
        // past the next check.
        val user = _currentUser.value ?: return
        if (user.role != "PROFESSOR") {
            postFeedback(true, "Somente o Professor pode cadastrar a localização das aulas.")
            return
        }
        // Ignores the call while a save is underway; the flag is raised inside the launched
        // coroutine and always lowered in its finally block.
        if (_isSavingLocation.value) return

        val cleanStreet = street.trim()
        val cleanNumber = number.trim()
        val cleanNeighborhood = neighborhood.trim()
        val cleanCity = city.trim()
        val cleanUf = stateUf.trim().uppercase()
        val cleanCep = BrazilianValidators.formatCep(cep)

        // Endereço detalhado (rua + número) leva à validação por raio a partir das coordenadas.
        // Caso contrário, vale cidade+UF, com raio padrão de 50 m se nenhum for informado.
        val hasDetailedAddress = cleanStreet.isNotBlank() && cleanNumber.isNotBlank()

        // A blank input with no street and number gives 50. A blank input with a detailed address
        // parses "" to null, giving -1. Input such as "abc" also gives -1. Either -1 case is
        // rejected by the range check below.
        val radiusMeters = when {
            radiusMetersInput.isBlank() && !hasDetailedAddress -> 50
            else -> radiusMetersInput.trim().toIntOrNull() ?: -1
        }

        // This check runs before the radius check, so an invalid city or UF is reported first. The
        // UF was already trimmed and uppercased before this point.
        if (cleanCity.isBlank() || !BrazilianValidators.isValidUf(cleanUf)) {
            _locationError.value =
                "Informe uma Cidade válida e a UF correspondente (2 letras) para liberar o curso e a prova."
            return
        }
        if (radiusMeters !in 1..50_000) {
            _locationError.value = "Informe um raio válido em metros (entre 1 m e 50.000 m)."
            return
        }

        // Validação CIDADE + UF contra o diretório de cidades.
        when (val synced = BrazilianCityDirectory.validateCityUfPair(cleanCity, cleanUf)) {
            is CityUfValidation.Mismatch -> {
                _locationError.value =
                    "Divergência entre Cidade e UF: '${synced.city}' pertence a " +
                        "${synced.expectedUfs.joinToString("/")}, e não a ${synced.providedUf}."
                return
            }
            else -> Unit
        }

        // Modo de validação: raio GPS com endereço detalhado, senão cidade + UF.
        val mode = if (hasDetailedAddress) {
            "RAIO_GPS"
        } else {
            "CIDADE_UF"
        }

        viewModelScope.launch {
            _isSavingLocation.value = true
            _locationError.value = null
            try {
                // Garante o catálogo do IBGE carregado e revalida o par cidade/UF.
                BrazilianCityDirectory.ensureIbgeLoadedAsync(app)
                // Repeats the earlier pair check after the catalog load completes. The first check
                // only saw whatever directory data was loaded at call time.
                val recheck = BrazilianCityDirectory.validateCityUfPair(cleanCity, cleanUf)
                if (recheck is CityUfValidation.Mismatch) {
                    _locationError.value =
                        "Divergência entre Cidade e UF: '${recheck.city}' pertence a " +
                            "${recheck.expectedUfs.joinToString("/")}, e não a ${recheck.providedUf}."
                    return@launch
                }

                // Geocoding: tenta converter o endereço em latitude/longitude.
                val coordinates = if (networkMonitor.currentStatus().isOnline) {
                    // Geocoding is attempted only while online; offline the result is null without
                    // any attempt.
                    GeoLocationHelper.geocodeAddress(
                        app, cleanCep, cleanStreet, cleanNumber, cleanNeighborhood, cleanCity, cleanUf
                    )
                } else null

                // Coordenadas geocodificadas são obrigatórias para a validação por raio
                // realmente funcionar; se a geocodificação falhar estando online, rejeitamos
                // com mensagem clara para o professor corrigir o endereço.
                if (coordinates == null && hasDetailedAddress && networkMonitor.currentStatus().isOnline) {
                    _locationError.value =
                        "Não foi possível obter as coordenadas geográficas do endereço informado. " +
                        "Confira os dados ou salve apenas por Cidade e UF."
                    return@launch
                }

                // The session code comes from the running local server, else from the stored
                // course config, else an empty string. An empty code is logged as "turma".
                val running = localServer.state.value.isRunning
                val activeCode = if (running) {
                    localServer.state.value.sessionCode
                } else {
                    repository.getCourseConfig().activeCourseSessionCode ?: ""
                }

                // The email is trimmed and lowercased. A missing coordinate pair becomes 0.0 for
                // both latitude and longitude.
                val config = ProfessorLocationConfig(
                    professorEmail = user.email.trim().lowercase(),
                    cep = cleanCep,
                    street = cleanStreet,
                    number = cleanNumber,
                    neighborhood = cleanNeighborhood,
                    city = cleanCity,
                    stateUf = cleanUf,
                    latitude = coordinates?.first ?: 0.0,
                    longitude = coordinates?.second ?: 0.0,
                    allowedRadiusMeters = radiusMeters,
                    savedAtMillis = System.currentTimeMillis(),
                    validationMode = mode
                )

                // On error, the message goes both to the location error field and to the feedback
                // channel. On success, the config returned by the repository, not the local one,
                // becomes the current location.
                when (val result = syncRepository.saveProfessorLocation(config, inMemorySessionPassword, activeCode)) {
                    is ActionResult.Error -> {
                        _locationError.value = result.message
                        postFeedback(true, result.message)
                    }
                    is ActionResult.Success -> {
                        _professorLocation.value = result.data
                        _missingLocationDialogVisible.value = false
                        _locationError.value = null
                        // Se o curso já está aberto, atualiza o servidor local
                        if (localServer.state.value.isRunning) {
                            localServer.updateLocationConfig(result.data)
                        }
                        repository.logActivity(user.email, user.role, "SALVAR_LOCALIZACAO", "Localização salva (${activeCode.ifBlank { "turma" }}): ${result.data.formattedSummary()}")
                        postFeedback(false, result.message)
                        onSaved()
                    }
                }
            } finally {
                // Runs on every exit, including the early returns and any exception, so the saving
                // flag never stays raised.
                _isSavingLocation.value = false
            }
        }
    }

    /**
     * Does nothing while a confirmation is in flight, so the pending request and its error are not
     * cleared mid-confirmation.
     */
    fun dismissRemoteReauth() {
        if (_isConfirmingRemoteReauth.value) return
        _pendingRemoteReauth.value = null
        _remoteReauthError.value = null
    }
}
