package com.example.ui.viewmodel

/** Reautenticação remota pendente. */
internal data class PendingRemoteReauth(
    val email: String,
    val reasonMessage: String,
    val pendingWebPortalCallback: ((String) -> Unit)? = null,
    val pendingSlideTarget: Boolean? = null
)
