/*
 * Immutable snapshot built by NetworkMonitor; localIpv4 is set only for Wi-Fi connections.
 */
package com.example.data.remote

data class NetworkStatusInfo(
    val isOnline: Boolean,
    val connectionKind: ConnectionKind,
    val localIpv4: String?
)
