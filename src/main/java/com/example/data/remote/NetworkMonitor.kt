/*
 * Reports the device's connectivity as a NetworkStatusInfo, either as a one-off snapshot or as a
 * Flow that emits again on every default-network change. currentStatus reads the active network's
 * capabilities to decide the online state and the connection kind. Only for Wi-Fi does it call
 * getLocalIpv4Address, which scans the network interfaces for a usable IPv4 address. observeStatus
 * sends one snapshot right away, then rebuilds a full snapshot through currentStatus inside each
 * system callback, so every emission reflects whichever network is active at that moment.
 */
package com.example.data.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.util.Locale
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow

/**
 * Holds only the Context, which each call uses to look up ConnectivityManager again.
 */
class NetworkMonitor(private val context: Context) {

    fun currentStatus(): NetworkStatusInfo {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        // With no active network the capabilities stay null, which makes isOnline false and the
        // kind OFFLINE below.
        val capabilities = network?.let { connectivityManager.getNetworkCapabilities(it) }

        val isOnline = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ||
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

        // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports is reported
        // as WIFI; Ethernet shares the cellular bucket, and any other transport falls to OFFLINE.
        val connectionKind = when {
            capabilities == null -> ConnectionKind.OFFLINE
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionKind.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionKind.CELLULAR_OR_OTHER
            else -> ConnectionKind.OFFLINE
        }

        // The interface scan runs only for Wi-Fi, so cellular and offline snapshots always carry a
        // null address.
        val localIpv4 = if (connectionKind == ConnectionKind.WIFI) {
            getLocalIpv4Address()
        } else {
            null
        }

        return NetworkStatusInfo(
            isOnline = isOnline,
            connectionKind = connectionKind,
            localIpv4 = localIpv4
        )
    }

    /**
     * Cold flow: each collector registers its own callback, which stays registered until that
     * collector cancels.
     */
    fun observeStatus(): Flow<NetworkStatusInfo> = callbackFlow {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        
        // Emits current status first
        trySend(currentStatus())

        // Every override ignores its arguments and recomputes the whole snapshot, so consecutive
        // emissions can be equal.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(currentStatus())
            }

            override fun onLost(network: Network) {
                trySend(currentStatus())
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                trySend(currentStatus())
            }
        }

        connectivityManager.registerDefaultNetworkCallback(callback)

        // awaitClose keeps the producer open and unregisters the callback on cancellation;
        // callbackFlow fails if its block returns without it.
        awaitClose {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }

    fun getLocalIpv4Address(): String? {
        return try {
            val interfaces = java.net.NetworkInterface.getNetworkInterfaces() ?: return null
            val wlanIps = mutableListOf<String>()
            val fallbackIps = mutableListOf<String>()

            // The lowercased interface name is compared against these, so "TUN0" is skipped too.
            val ignoredIfPrefixes = listOf(
                "rmnet", "ccmni", "pdp", "wwan", "clat", "tun", "ppp", "dummy", "lo"
            )

            for (intf in java.util.Collections.list(interfaces)) {
                if (!intf.isUp) continue
                if (intf.isLoopback) continue

                val name = intf.name ?: ""
                val nameLower = name.lowercase(Locale.ROOT)
                if (ignoredIfPrefixes.any { nameLower.startsWith(it) }) continue

                for (addr in java.util.Collections.list(intf.inetAddresses)) {
                    if (addr.isLoopbackAddress) continue
                    if (addr !is Inet4Address) continue

                    val host = addr.hostAddress ?: continue
                    if (host.startsWith("127.")) continue
                    // Link-local 169.254.x.x addresses are self-assigned when no DHCP lease
                    // exists, so they are not used.
                    if (host.startsWith("169.254.")) continue

                    if (nameLower.startsWith("wlan") || nameLower.startsWith("ap") || 
                        nameLower.startsWith("swlan") || nameLower.startsWith("wifi")) {
                        wlanIps.add(host)
                    } else if (host.startsWith("192.168.") || host.startsWith("10.") || host.startsWith("172.")) {
                        // Private-range address on a non-Wi-Fi-named interface
                        fallbackIps.add(host)
                    }
                }
            }

            // Within each list, the first match in enumeration order wins.
            wlanIps.firstOrNull() ?: fallbackIps.firstOrNull()
        } catch (e: Throwable) {
            null
        }
    }
}
