/*
 * Callback-driven playback contract: prepareAndPlay starts a source and reports duration,
 * completion or errors asynchronously, while the remaining methods control that current playback.
 */
package com.example.audio

interface AudioPlaybackEngine {
    fun prepareAndPlay(
        sourcePathOrUrl: String,
        volume: Float,
        onPrepared: (durationMs: Long) -> Unit,
        onCompleted: () -> Unit,
        onError: (message: String) -> Unit
    )
    fun pause()
    fun resume()
    fun stop()
    fun seekTo(positionMs: Long)
    fun setVolume(volume: Float)
    fun currentPositionMs(): Long
    fun durationMs(): Long
    fun release()
}
