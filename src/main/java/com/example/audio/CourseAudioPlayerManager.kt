/*
 * Plays course audio tracks by first getting each MP3 into a local file, either a cached copy or a
 * download through a chain of URL and token attempts, then handing that path to the
 * AudioPlaybackEngine. Every change is published as a new CourseAudioUiState through a StateFlow,
 * and most transitions also bump commandSeq and call the optional broadcast callback with a reason
 * tag. A generation counter ties asynchronous work to the request that started it. New plays,
 * stop, disable, reset and release all bump it, so late download results, engine callbacks and
 * ticker updates from older requests are dropped.
 */
package com.example.audio

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The default scope runs launched work on the main dispatcher, and only the download step switches
 * to IO. The optional callback receives the new state and a short reason tag such as "PLAY",
 * "PAUSE" or "SEEK".
 */
class CourseAudioPlayerManager(
    private val context: Context,
    private val engine: AudioPlaybackEngine = AndroidMediaPlayerEngine(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .followRedirects(true)
        .build(),
    private val onStateBroadcast: ((CourseAudioUiState, reason: String) -> Unit)? = null
) {
    /**
     * Each update replaces the whole value with a copy of the current one, so fields not named in
     * a copy, such as volume and audioEnabled, carry over unchanged.
     */
    private val _uiState = MutableStateFlow(CourseAudioUiState())
    val uiState: StateFlow<CourseAudioUiState> = _uiState.asStateFlow()

    /**
     * Holds the coroutine that resolves the file and starts the engine; a new play, stop, disable
     * or reset cancels it.
     */
    private var loadJob: Job? = null
    /**
     * Polls the engine position while playing; at most one ticker runs, because startTicker
     * cancels the previous one.
     */
    private var tickerJob: Job? = null
    /**
     * Each bump invalidates all earlier work. For example, playTrack takes gen 5 and stop() bumps
     * the counter to 6, so a download that finishes later for gen 5 sees the mismatch and returns
     * without touching state.
     */
    private val requestGen = AtomicLong(0L)

    /**
     * Created lazily on first access under the app's internal files directory, and shared by cache
     * lookups and downloads.
     */
    private val cacheDir: File by lazy {
        File(context.filesDir, "audio_cache").apply { if (!exists()) mkdirs() }
    }

    /**
     * file is non-null only on success; httpStatus stays 0 when no HTTP response arrived, for
     * example on an exception.
     */
    private data class Mp3DownloadAttempt(
        val file: File?,
        val httpStatus: Int = 0,
        val failureReason: String? = null
    )

    /**
     * On success only filePath is set; on failure filePath is null and errorMessage explains why.
     */
    private data class ResolvedAudioResult(
        val filePath: String?,
        val errorMessage: String? = null
    )

    fun getCachedMp3File(trackId: String): File? {
        /**
         * Any character outside letters, digits, underscore and hyphen becomes "_", so "mod 1/a"
         * maps to "mod_1_a" and cannot leave cacheDir. downloadAndValidateMp3 applies the same
         * rule, and both must stay identical to hit the same file.
         */
        val safeId = trackId.replace(Regex("[^A-Za-z0-9_-]"), "_")
        val file = File(cacheDir, "$safeId.mp3")
        /**
         * A file that exists but fails validation counts as a cache miss, so the track is
         * downloaded again and the file is overwritten.
         */
        return if (file.exists() && isValidMp3File(file)) file else null
    }

    fun playTrack(
        track: CourseAudioTrack,
        apiBaseUrl: String,
        bearerToken: String? = null,
        sessionCode: String = "",
        accessToken: String = "",
        onRefreshBearerToken: (suspend () -> String?)? = null
    ) {
        val state = _uiState.value
        // The generation is bumped before cancelling and stopping, so any callback from the old
        // engine session already sees a stale generation.
        val gen = requestGen.incrementAndGet()
        loadJob?.cancel()
        tickerJob?.cancel()
        engine.stop()

        // The LOADING state clears position, duration and error but keeps volume and audioEnabled;
        // no broadcast is sent for it.
        _uiState.value = state.copy(
            activeModuleId = track.moduleId,
            activeTrack = track,
            playbackState = CourseAudioPlaybackState.LOADING,
            positionMs = 0L,
            durationMs = 0L,
            errorMessage = null,
            commandSeq = state.commandSeq + 1
        )

        loadJob = scope.launch {
            // Blocking OkHttp execute() and file writes must run off the main thread.
            val resolved = withContext(Dispatchers.IO) {
                resolvePlayableSource(track, apiBaseUrl, bearerToken, sessionCode, accessToken, onRefreshBearerToken)
            }
            if (requestGen.get() != gen) return@launch // version check stale track requests
            val localPath = resolved.filePath
            // Uses the resolver's message, or a generic one naming the track title.
            if (localPath == null) {
                val errState = _uiState.value.copy(
                    playbackState = CourseAudioPlaybackState.ERROR,
                    errorMessage = resolved.errorMessage ?: "Não foi possível carregar o áudio MP3 (${track.title}). Verifique sua internet ou se o arquivo existe no servidor.",
                    commandSeq = _uiState.value.commandSeq + 1
                )
                _uiState.value = errState
                // Broadcasts are sent only while audioEnabled is true, and the same check is used
                // throughout.
                if (errState.audioEnabled) {
                    onStateBroadcast?.invoke(errState, "PARAR")
                }
                return@launch
            }

            // Each engine callback relaunches into scope and re-checks gen, so callbacks from a
            // superseded session leave state untouched.
            engine.prepareAndPlay(
                sourcePathOrUrl = localPath,
                volume = _uiState.value.volume,
                onPrepared = { duration ->
                    scope.launch {
                        if (requestGen.get() != gen) return@launch
                        val playState = _uiState.value.copy(
                            playbackState = CourseAudioPlaybackState.PLAYING,
                            durationMs = duration,
                            positionMs = 0L,
                            errorMessage = null,
                            commandSeq = _uiState.value.commandSeq + 1
                        )
                        _uiState.value = playState
                        // PLAYING must already be in state here, because the ticker loop exits at
                        // once unless isPlaying is true.
                        startTicker(gen)
                        if (playState.audioEnabled) {
                            onStateBroadcast?.invoke(playState, "PLAY")
                        }
                    }
                },
                onCompleted = {
                    scope.launch {
                        if (requestGen.get() != gen) return@launch
                        tickerJob?.cancel()
                        // Completion resets the position to 0 but keeps activeTrack, so
                        // playOrResumeForModule for the same module restarts this track.
                        val completedState = _uiState.value.copy(
                            playbackState = CourseAudioPlaybackState.STOPPED,
                            positionMs = 0L,
                            commandSeq = _uiState.value.commandSeq + 1
                        )
                        _uiState.value = completedState
                        if (completedState.audioEnabled) {
                            onStateBroadcast?.invoke(completedState, "PARAR")
                        }
                    }
                },
                onError = { msg ->
                    scope.launch {
                        if (requestGen.get() != gen) return@launch
                        tickerJob?.cancel()
                        // An error keeps the last position and the active track.
                        val errState = _uiState.value.copy(
                            playbackState = CourseAudioPlaybackState.ERROR,
                            errorMessage = msg,
                            commandSeq = _uiState.value.commandSeq + 1
                        )
                        _uiState.value = errState
                        if (errState.audioEnabled) {
                            onStateBroadcast?.invoke(errState, "PARAR")
                        }
                    }
                }
            )
        }
    }

    fun playOrResumeForModule(
        moduleId: Int,
        apiBaseUrl: String,
        bearerToken: String? = null,
        sessionCode: String = "",
        accessToken: String = "",
        onRefreshBearerToken: (suspend () -> String?)? = null
    ) {
        // Same module and PAUSED resumes. Same module in any other state restarts the active track
        // from 0. Another module starts its first catalog track, and does nothing if the catalog
        // has none.
        val state = _uiState.value
        val activeTrack = state.activeTrack
        if (activeTrack != null && activeTrack.moduleId == moduleId &&
            state.playbackState == CourseAudioPlaybackState.PAUSED
        ) {
            resume()
            return
        }
        val track = if (activeTrack != null && activeTrack.moduleId == moduleId) {
            activeTrack
        } else {
            CourseAudioCatalog.tracksForModule(moduleId).firstOrNull()
        } ?: return
        playTrack(track, apiBaseUrl, bearerToken, sessionCode, accessToken, onRefreshBearerToken)
    }

    fun pause() {
        val state = _uiState.value
        // Only PLAYING can pause, so a pause during LOADING is ignored.
        if (state.playbackState != CourseAudioPlaybackState.PLAYING) return
        tickerJob?.cancel()
        // Taking the maximum means the paused position is never earlier than the last value the
        // ticker published.
        val pos = maxOf(engine.currentPositionMs(), state.positionMs)
        engine.pause()
        val pausedState = state.copy(
            playbackState = CourseAudioPlaybackState.PAUSED,
            positionMs = pos,
            commandSeq = state.commandSeq + 1
        )
        _uiState.value = pausedState
        if (pausedState.audioEnabled) {
            onStateBroadcast?.invoke(pausedState, "PAUSE")
        }
    }

    fun resume() {
        val state = _uiState.value
        // Outside PAUSED with an active track this is a silent no-op.
        if (state.playbackState == CourseAudioPlaybackState.PAUSED && state.activeTrack != null) {
            engine.resume()
            val playingState = state.copy(
                playbackState = CourseAudioPlaybackState.PLAYING,
                errorMessage = null,
                commandSeq = state.commandSeq + 1
            )
            _uiState.value = playingState
            // Reuses the current generation without bumping it, so this session's pending engine
            // callbacks stay valid.
            startTicker(requestGen.get())
            if (playingState.audioEnabled) {
                onStateBroadcast?.invoke(playingState, "CONTINUAR")
            }
        }
    }

    fun stop(clearTrack: Boolean = false) {
        // Same teardown as playTrack, with no new load started.
        requestGen.incrementAndGet()
        loadJob?.cancel()
        tickerJob?.cancel()
        engine.stop()
        val state = _uiState.value
        // clearTrack resets the module to 0 and the track to null, so the next
        // playOrResumeForModule picks from the catalog.
        val nextState = state.copy(
            activeModuleId = if (clearTrack) 0 else state.activeModuleId,
            activeTrack = if (clearTrack) null else state.activeTrack,
            playbackState = CourseAudioPlaybackState.STOPPED,
            positionMs = 0L,
            errorMessage = null,
            commandSeq = state.commandSeq + 1
        )
        _uiState.value = nextState
        // This broadcast is sent even when audio is disabled.
        onStateBroadcast?.invoke(nextState, "PARAR")
    }

    fun seekTo(targetMs: Long) {
        val state = _uiState.value
        if (state.activeTrack == null) return
        // Falls back to the engine's duration when state has none yet, for example while loading.
        val duration = state.durationMs.takeIf { it > 0 } ?: engine.durationMs()
        // With duration 120000, a target of 130000 becomes 120000 and -5000 becomes 0. With an
        // unknown duration (0) only the lower bound applies.
        val clamped = if (duration > 0) {
            targetMs.coerceIn(0L, duration)
        } else {
            targetMs.coerceAtLeast(0L)
        }
        engine.seekTo(clamped)
        val seekState = state.copy(
            positionMs = clamped,
            durationMs = duration,
            commandSeq = state.commandSeq + 1
        )
        _uiState.value = seekState
        // Seeks while stopped or loading update state silently.
        if (seekState.audioEnabled && (seekState.isPlaying || seekState.isPaused)) {
            onStateBroadcast?.invoke(seekState, "SEEK")
        }
    }

    fun seekBy(deltaMs: Long) {
        val state = _uiState.value
        // While playing, the state position can lag up to one 350 ms tick, so the engine is asked
        // too. With state 10000, engine 10300 and a delta of 15000, this calls seekTo(25300).
        val base = if (state.isPlaying) {
            maxOf(engine.currentPositionMs(), state.positionMs)
        } else {
            state.positionMs
        }
        seekTo(base + deltaMs)
    }

    fun setVolume(volume: Float) {
        // For example, 1.05 becomes 1.0 and -0.2 becomes 0.0.
        val clamped = volume.coerceIn(0f, 1f)
        // Applied even when nothing plays; the stored volume is also passed as initialVolume to
        // the next prepareAndPlay.
        engine.setVolume(clamped)
        val state = _uiState.value
        val volState = state.copy(volume = clamped, commandSeq = state.commandSeq + 1)
        _uiState.value = volState
        if (volState.audioEnabled) {
            onStateBroadcast?.invoke(volState, "VOLUME")
        }
    }

    /**
     * Steps of 0.1; repeated calls stop at the ends because setVolume clamps.
     */
    fun increaseVolume() = setVolume(_uiState.value.volume + 0.1f)
    fun decreaseVolume() = setVolume(_uiState.value.volume - 0.1f)

    fun toggleAudioEnabled(): Boolean {
        val next = !_uiState.value.audioEnabled
        setAudioEnabled(next)
        // Returns the new enabled value after the change is applied.
        return next
    }

    fun setAudioEnabled(enabled: Boolean) {
        val state = _uiState.value
        // No-op when unchanged, so no duplicate broadcast is sent.
        if (state.audioEnabled == enabled) return
        if (!enabled) {
            // Disabling tears down playback like stop(false) but keeps the active track; the
            // broadcast is sent despite the disabled state so listeners see it.
            requestGen.incrementAndGet()
            loadJob?.cancel()
            tickerJob?.cancel()
            engine.stop()
            val stoppedState = state.copy(
                audioEnabled = false,
                playbackState = CourseAudioPlaybackState.STOPPED,
                positionMs = 0L,
                errorMessage = null,
                commandSeq = state.commandSeq + 1
            )
            _uiState.value = stoppedState
            onStateBroadcast?.invoke(stoppedState, "SET_ENABLED")
        } else {
            // Enabling only flips the flag and clears the error; it does not start playback.
            val enabledState = state.copy(
                audioEnabled = true,
                errorMessage = null,
                commandSeq = state.commandSeq + 1
            )
            _uiState.value = enabledState
            onStateBroadcast?.invoke(enabledState, "SET_ENABLED")
        }
    }

    /** When leaving a course/module — stop audio. */
    fun resetOnCourseClosed() {
        // Unlike stop(), this sends no broadcast.
        requestGen.incrementAndGet()
        loadJob?.cancel()
        tickerJob?.cancel()
        engine.stop()
        val state = _uiState.value
        _uiState.value = state.copy(
            playbackState = CourseAudioPlaybackState.STOPPED,
            positionMs = 0L,
            errorMessage = null,
            commandSeq = state.commandSeq + 1
        )
    }

    fun release() {
        // Cancels work and frees the engine, but leaves uiState as it was and does not cancel
        // scope.
        requestGen.incrementAndGet()
        loadJob?.cancel()
        tickerJob?.cancel()
        engine.release()
    }

    private fun startTicker(gen: Long) {
        tickerJob?.cancel()
        tickerJob = scope.launch {
            // The conditions are checked both before and after the delay, so a pause or stop
            // during the 350 ms sleep cannot overwrite the newer state.
            while (isActive && requestGen.get() == gen && _uiState.value.isPlaying) {
                delay(350)
                if (requestGen.get() != gen || !_uiState.value.isPlaying) break
                val pos = engine.currentPositionMs()
                // Keeps the larger known duration, so a 0 from the engine cannot erase a duration
                // reported in onPrepared.
                val dur = maxOf(engine.durationMs(), _uiState.value.durationMs)
                // Position ticks do not bump commandSeq, so observers keyed on commandSeq see only
                // command-driven changes.
                _uiState.value = _uiState.value.copy(
                    positionMs = pos,
                    durationMs = dur
                )
            }
        }
    }

    private suspend fun resolvePlayableSource(
        track: CourseAudioTrack,
        apiBaseUrl: String,
        bearerToken: String?,
        sessionCode: String,
        accessToken: String,
        onRefreshBearerToken: (suspend () -> String?)?
    ): ResolvedAudioResult {
        // A valid cached file skips the network entirely. Many catalog ids are blank, so those
        // tracks are cached under their path, or they would all share one file.
        val cacheKey = track.id.ifBlank { track.relativePath }
        getCachedMp3File(cacheKey)?.let {
            return ResolvedAudioResult(filePath = it.absolutePath)
        }

        // A blank token counts as none; the refresh callback is used only then, and an exception
        // or blank result from it also means no token.
        var effectiveToken = bearerToken?.trim()?.takeIf { it.isNotBlank() }
        if (effectiveToken == null && onRefreshBearerToken != null) {
            effectiveToken = runCatching { onRefreshBearerToken() }.getOrNull()?.trim()?.takeIf { it.isNotBlank() }
        }

        // With a token, session code and access token the order is: stream with token, stream with
        // session parameters and token, then direct. With only session data it is stream with
        // session parameters, then direct. With neither it is direct only. The direct URL without
        // a token always comes last.
        val attemptSpecs = mutableListOf<Pair<String, String?>>()
        if (effectiveToken != null) {
            attemptSpecs.add(CourseAudioCatalog.buildStreamEndpointUrl(track, apiBaseUrl) to effectiveToken)
            if (sessionCode.isNotBlank() && accessToken.isNotBlank()) {
                attemptSpecs.add(
                    CourseAudioCatalog.buildStreamEndpointUrl(track, apiBaseUrl, sessionCode, accessToken) to effectiveToken
                )
            }
        } else if (sessionCode.isNotBlank() && accessToken.isNotBlank()) {
            attemptSpecs.add(
                CourseAudioCatalog.buildStreamEndpointUrl(track, apiBaseUrl, sessionCode, accessToken) to null
            )
        }
        attemptSpecs.add(CourseAudioCatalog.buildDirectUrl(track, apiBaseUrl) to null)

        // Keeps the latest non-zero status and latest non-blank reason across attempts for the
        // final message.
        var lastHttp = 0
        var lastReason: String? = null
        var authRefreshTried = false

        for ((url, token) in attemptSpecs) {
            val result = downloadAndValidateMp3(cacheKey, url, token)
            result.file?.let { return ResolvedAudioResult(filePath = it.absolutePath) }
            if (result.httpStatus > 0) lastHttp = result.httpStatus
            if (!result.failureReason.isNullOrBlank()) lastReason = result.failureReason

            // At most one token refresh per resolve. The retry always targets the plain stream URL
            // and runs only if the refreshed token differs from the one just used; afterwards the
            // loop continues with the remaining attempts.
            if (!authRefreshTried &&
                (result.httpStatus == 401 || result.httpStatus == 403) &&
                onRefreshBearerToken != null
            ) {
                authRefreshTried = true
                val refreshed = runCatching { onRefreshBearerToken() }.getOrNull()?.trim()?.takeIf { it.isNotBlank() }
                if (refreshed != null && refreshed != token) {
                    val retryUrl = CourseAudioCatalog.buildStreamEndpointUrl(track, apiBaseUrl)
                    val retry = downloadAndValidateMp3(cacheKey, retryUrl, refreshed)
                    retry.file?.let { return ResolvedAudioResult(filePath = it.absolutePath) }
                    if (retry.httpStatus > 0) lastHttp = retry.httpStatus
                    if (!retry.failureReason.isNullOrBlank()) lastReason = retry.failureReason
                }
            }
        }

        // Auth statuses take priority, then 404, then the last reason. A 401 followed by a
        // connection failure still yields the auth message, because exceptions leave httpStatus at
        // 0.
        val msg = when {
            lastHttp == 401 || lastHttp == 403 ->
                "Sessão não autorizada para baixar o áudio MP3 (${track.title}). Faça login online novamente para renovar o acesso."
            lastHttp == 404 ->
                "Arquivo MP3 (${track.title}) não encontrado no servidor."
            else ->
                lastReason ?: "Não foi possível carregar o áudio MP3 (${track.title}). Verifique sua internet ou se o arquivo existe no servidor."
        }
        return ResolvedAudioResult(filePath = null, errorMessage = msg)
    }

    private fun downloadAndValidateMp3(
        trackId: String,
        url: String,
        bearerToken: String?
    ): Mp3DownloadAttempt {
        val safeId = trackId.replace(Regex("[^A-Za-z0-9_-]"), "_")
        val targetFile = File(cacheDir, "$safeId.mp3")
        // The download lands in a .tmp file, so only a validated file gets the .mp3 name that
        // getCachedMp3File looks for.
        val tempFile = File(cacheDir, "$safeId.${UUID.randomUUID()}.tmp")

        return try {
            val request = Request.Builder()
                .url(url)
                .header("Accept", "audio/mpeg, audio/*;q=0.9, */*;q=0.5")
                .get()
            // Accepts a token with or without a "Bearer " prefix. The auth headers carry the
            // prefixed form, while X-ICBM-Auth carries the token without it.
            if (!bearerToken.isNullOrBlank()) {
                val rawToken = bearerToken.removePrefix("Bearer ").removePrefix("bearer ").trim()
                val authHeader = if (bearerToken.startsWith("Bearer ", ignoreCase = true)) {
                    bearerToken
                } else {
                    "Bearer $bearerToken"
                }
                request.header("Authorization", authHeader)
                request.header("X-ICBM-Auth", rawToken)
                request.header("X-Authorization", authHeader)
            }
            val builtRequest = request.build()
            // Custom auth headers are dropped when a redirect leaves the original host.
            val client = if (bearerToken.isNullOrBlank()) httpClient else httpClient.newBuilder()
                .addNetworkInterceptor(Interceptor { chain ->
                    val hop = chain.request()
                    if (hop.url.host == builtRequest.url.host) {
                        chain.proceed(hop)
                    } else {
                        chain.proceed(hop.newBuilder().removeHeader("X-ICBM-Auth").removeHeader("X-Authorization").build())
                    }
                })
                .build()
            // use closes the response and its body on every return path.
            client.newCall(builtRequest).execute().use { response ->
                if (!response.isSuccessful) {
                    // Non-2xx statuses are reported back so the resolver can pick the auth or 404
                    // message.
                    return Mp3DownloadAttempt(
                        file = null,
                        httpStatus = response.code,
                        failureReason = "Falha HTTP ${response.code} ao baixar o áudio MP3."
                    )
                }
                // Rejects bodies declared as HTML or JSON, such as an error page sent with status
                // 200. A missing header becomes an empty string and passes, leaving the byte check
                // to decide.
                val contentType = response.header("Content-Type").orEmpty().lowercase()
                if (contentType.contains("text/html") || contentType.contains("application/json")) {
                    return Mp3DownloadAttempt(
                        file = null,
                        httpStatus = response.code,
                        failureReason = "O servidor respondeu conteúdo inválido ($contentType) em vez do áudio MP3."
                    )
                }
                val body = response.body
                    ?: return Mp3DownloadAttempt(
                        file = null,
                        httpStatus = response.code,
                        failureReason = "Resposta de áudio vazia."
                    )
                // Each download writes to its own .tmp file.
                FileOutputStream(tempFile).use { out ->
                    body.byteStream().copyTo(out)
                }
                if (isValidMp3File(tempFile)) {
                    if (targetFile.exists()) targetFile.delete()
                    // If the rename fails, the .tmp file is returned and played, but later cache
                    // lookups will not find it.
                    val saved = if (tempFile.renameTo(targetFile)) targetFile else tempFile
                    Mp3DownloadAttempt(file = saved, httpStatus = response.code)
                } else {
                    tempFile.delete()
                    Mp3DownloadAttempt(
                        file = null,
                        httpStatus = response.code,
                        failureReason = "Arquivo recebido não possui formato MP3 válido."
                    )
                }
            }
        } catch (e: Throwable) {
            // Any Throwable, including connect (15 s) and read (45 s) timeouts, lands here with
            // httpStatus 0.
            runCatching { tempFile.delete() }
            Mp3DownloadAttempt(
                file = null,
                failureReason = "Falha de conexão ao baixar o áudio MP3 (${e.localizedMessage ?: "sem rede"})."
            )
        }
    }

    companion object {
        fun isValidMp3File(file: File): Boolean {
            // Files under 128 bytes are rejected without being read.
            if (!file.exists() || !file.isFile || file.length() < 128L) return false
            return runCatching {
                val buffer = ByteArray(4096)
                // A single read inspects at most the first 4096 bytes.
                val read = FileInputStream(file).use { it.read(buffer) }
                if (read < 3) return false
                val head = String(buffer, 0, minOf(read, 64))
                // Text that starts with "<" or "{" after leading whitespace is treated as an HTML,
                // XML or JSON error body.
                if (head.trimStart().startsWith("<") || head.trimStart().startsWith("{")) {
                    return false
                }
                // The bound read - 2 keeps i + 2 in range. The scan accepts an ID3 tag or an MPEG
                // frame sync: 0xFF followed by a byte with its top three bits set, e.g. FF FB,
                // since 0xFB and 0xE0 equals 0xE0.
                for (i in 0 until read - 2) {
                    if (buffer[i] == 'I'.code.toByte() &&
                        buffer[i + 1] == 'D'.code.toByte() &&
                        buffer[i + 2] == '3'.code.toByte()
                    ) {
                        return true
                    }
                    val b0 = buffer[i].toInt() and 0xFF
                    val b1 = buffer[i + 1].toInt() and 0xFF
                    if (b0 == 0xFF && (b1 and 0xE0) == 0xE0) {
                        return true
                    }
                }
                // Any I/O exception also yields false through getOrDefault.
                false
            }.getOrDefault(false)
        }

        fun formatDurationMs(ms: Long): String {
            // Truncates to whole seconds, and negative input becomes 0. Minutes are not folded
            // into hours: 3725000 ms gives "62:05" and 59999 ms gives "00:59".
            val total = maxOf(ms / 1000L, 0L)
            val m = total / 60L
            val s = total % 60L
            return "%02d:%02d".format(m, s)
        }
    }
}
