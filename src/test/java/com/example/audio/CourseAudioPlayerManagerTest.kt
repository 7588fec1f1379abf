package com.example.audio

import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StandInServers
import stubs.waitFor

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CourseAudioPlayerManagerTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun tracksWithoutAnIdAreDownloadedAndCachedEachUnderItsOwnPath() {
        val dataDir = tmp.newFolder()
        val (first, second) = CourseAudioCatalog.tracksForModule(1).filter { it.id.isBlank() }
        // Two different recordings in the stand-in's audio folder, told apart by their last byte.
        listOf(first, second).forEachIndexed { i, track ->
            File(dataDir, "audio/" + track.relativePath.removePrefix("portal/")).apply { parentFile!!.mkdirs() }
                .writeBytes("ID3".toByteArray() + ByteArray(200) { i.toByte() })
        }
        val played = mutableListOf<Int>()
        val engine = object : AudioPlaybackEngine {
            override fun prepareAndPlay(sourcePathOrUrl: String, volume: Float, onPrepared: (durationMs: Long) -> Unit, onCompleted: () -> Unit, onError: (message: String) -> Unit) {
                played += File(sourcePathOrUrl).readBytes().last().toInt()
                onPrepared(1_000)
            }
            override fun pause() {}
            override fun resume() {}
            override fun stop() {}
            override fun seekTo(positionMs: Long) {}
            override fun setVolume(volume: Float) {}
            override fun currentPositionMs() = 0L
            override fun durationMs() = 1_000L
            override fun release() {}
        }
        val manager = CourseAudioPlayerManager(ApplicationProvider.getApplicationContext(), engine)
        val servers = StandInServers.start(dataDir)
        try {
            // The third play comes from the cache.
            listOf(first, second, first).forEach { track ->
                manager.playTrack(track, servers.baseUrl)
                waitFor(track.title) { manager.uiState.value.let { it.isPlaying && it.activeTrack == track } }
            }
        } finally {
            servers.stop()
        }
        assertEquals(listOf(0, 1, 0), played)
    }

    @Test
    fun aScreenWithoutAMappedTrackHasNoFallbackTrack() {
        assertNull(CourseAudioCatalog.findFallbackTrackForScreen(2, 3))
    }
}
