/*
 * Wraps a nullable config flow so collectors always receive a value: each null emission becomes a
 * default CourseConfigEntity, and other values pass through unchanged.
 */
package com.example.ui.viewmodel

import com.example.data.local.CourseConfigEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpecialFlowMapper(private val source: Flow<CourseConfigEntity?>) : Flow<CourseConfigEntity> {
    override suspend fun collect(collector: FlowCollector<CourseConfigEntity>) {
        source.collect { config ->
            collector.emit(config ?: CourseConfigEntity())
        }
    }
}
