/*
 * Request DTO holding a module id, a released flag and an optional releasedAt that defaults to
 * null.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteToggleModuleRequestDto(val moduleId: Int, val released: Boolean, val releasedAt: Long? = null)
