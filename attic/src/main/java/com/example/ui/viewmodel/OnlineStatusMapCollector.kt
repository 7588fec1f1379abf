/*
 * Forwards only the isOnline flag of each network status to the downstream Boolean collector, in
 * emission order.
 */
package com.example.ui.viewmodel

import com.example.data.remote.NetworkStatusInfo

import kotlinx.coroutines.flow.FlowCollector

class OnlineStatusMapCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<NetworkStatusInfo> {
    override suspend fun emit(value: NetworkStatusInfo) {
        downstream.emit(value.isOnline)
    }
}
