/*
 * Every field has a default, so JSON missing any key still decodes; for example, an absent
 * playbackState yields STOPPED and an absent audioEnabled yields true.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteAudioCommandResponseDto(
    val ok: Boolean = false,
    val message: String = "",
    val turma: String = "",
    val audioEnabled: Boolean = true,
    val moduleId: Int = 0,
    val audioId: String = "",
    val playbackState: String = "STOPPED",
    val commandSeq: Long = 0L
)
