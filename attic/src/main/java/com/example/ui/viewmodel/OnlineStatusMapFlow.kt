/*
 * Exposes a network status flow as a Boolean online flow. Each collect call collects the source
 * again, with the caller's collector wrapped in OnlineStatusMapCollector.
 */
package com.example.ui.viewmodel

import com.example.data.remote.NetworkStatusInfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OnlineStatusMapFlow(private val source: Flow<NetworkStatusInfo>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(OnlineStatusMapCollector(collector))
    }
}
