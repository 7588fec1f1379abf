/*
 * Lists three connection states: no network, Wi-Fi, or any other link such as cellular.
 */
package com.example.data.remote

enum class ConnectionKind {
    OFFLINE,
    WIFI,
    CELLULAR_OR_OTHER
}
