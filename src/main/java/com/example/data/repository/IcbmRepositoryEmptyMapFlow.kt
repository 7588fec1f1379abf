/*
 * Turns each emitted list into whether it is empty, so an empty list emits true.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun Flow<List<*>>.mapIsEmpty(): Flow<Boolean> = map { it.isEmpty() }
