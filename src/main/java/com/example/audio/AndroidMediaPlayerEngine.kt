/*
 * Plays one audio source at a time through an Android MediaPlayer, wrapping each platform call so
 * exceptions never escape. prepareAndPlay tears down any previous player, builds and configures a
 * new one and prepares it asynchronously; playback starts only in the prepared callback, which
 * also reports the duration. Every public method is synchronized on the instance, so the player
 * reference and cached duration change together, and after stop or release the controls do nothing
 * until prepareAndPlay runs again.
 */
package com.example.audio

import android.media.AudioAttributes
import android.media.MediaPlayer
import java.io.File
import java.io.FileInputStream

class AndroidMediaPlayerEngine(
) : AudioPlaybackEngine {
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Duration captured when preparation finished; durationMs falls back to it when the live
     * player gives none, and it returns to 0 on every release.
     */
    private var preparedDurationMs: Long = 0L

    @Synchronized
    override fun prepareAndPlay(
        sourcePathOrUrl: String,
        volume: Float,
        onPrepared: (durationMs: Long) -> Unit,
        onCompleted: () -> Unit,
        onError: (message: String) -> Unit
    ) {
        releaseInternal()
        val player = MediaPlayer()
        mediaPlayer = player
        preparedDurationMs = 0L

        runCatching {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )

            // Only http and https prefixes count as remote; anything else is tried as an existing
            // local file first and otherwise handed to the player as a raw path or URI string.
            val isRemoteOrUri = sourcePathOrUrl.startsWith("http://", ignoreCase = true) ||
                sourcePathOrUrl.startsWith("https://", ignoreCase = true)

            if (isRemoteOrUri) {
                player.setDataSource(sourcePathOrUrl)
            } else {
                val localFile = File(sourcePathOrUrl)
                if (localFile.exists() && localFile.isFile) {
                    FileInputStream(localFile).use { fis ->
                        player.setDataSource(fis.fd)
                    }
                } else {
                    player.setDataSource(sourcePathOrUrl)
                }
            }

            player.setVolume(volume, volume)
            player.setOnPreparedListener { prepared ->
                val duration = runCatching { prepared.duration.toLong().coerceAtLeast(0L) }.getOrDefault(0L)
                preparedDurationMs = duration
                prepared.setVolume(volume, volume)
                prepared.start()
                onPrepared(duration)
            }
            player.setOnCompletionListener {
                onCompleted()
            }
            player.setOnErrorListener { _, what, extra ->
                onError("Falha ao reproduzir áudio MP3 (código $what/$extra).")
                // Returning true marks the error as handled, so MediaPlayer does not also invoke
                // the completion listener.
                true
            }
            player.prepareAsync()
        }.onFailure { throwable ->
            releaseInternal()
            onError(throwable.localizedMessage ?: "Não foi possível carregar o áudio MP3.")
        }
    }

    @Synchronized
    override fun pause() {
        runCatching {
            val player = mediaPlayer ?: return
            if (player.isPlaying) player.pause()
        }
    }

    @Synchronized
    override fun resume() {
        runCatching {
            val player = mediaPlayer ?: return
            if (!player.isPlaying) player.start()
        }
    }

    @Synchronized
    override fun stop() {
        runCatching {
            val player = mediaPlayer ?: return
            if (player.isPlaying) {
                player.stop()
            }
        }
        releaseInternal()
    }

    @Synchronized
    override fun seekTo(positionMs: Long) {
        runCatching {
            mediaPlayer?.seekTo(positionMs.coerceAtLeast(0L).toInt())
        }
    }

    @Synchronized
    override fun setVolume(volume: Float) {
        // Clamped here, so 1.5 becomes 1.0, while prepareAndPlay passes its volume through
        // unchanged.
        val safe = volume.coerceIn(0f, 1f)
        runCatching {
            mediaPlayer?.setVolume(safe, safe)
        }
    }

    @Synchronized
    override fun currentPositionMs(): Long {
        return runCatching {
            mediaPlayer?.currentPosition?.toLong()?.coerceAtLeast(0L) ?: 0L
        }.getOrDefault(0L)
    }

    @Synchronized
    override fun durationMs(): Long {
        return runCatching {
            // A null player yields the cached duration, and a non-positive live value, such as -1
            // before preparation, also falls back to it.
            val current = mediaPlayer?.duration?.toLong() ?: return@runCatching preparedDurationMs
            if (current > 0L) current else preparedDurationMs
        }.getOrDefault(preparedDurationMs)
    }

    @Synchronized
    override fun release() {
        releaseInternal()
    }

    private fun releaseInternal() {
        runCatching { mediaPlayer?.reset() }
        runCatching { mediaPlayer?.release() }
        mediaPlayer = null
        preparedDurationMs = 0L
    }
}
