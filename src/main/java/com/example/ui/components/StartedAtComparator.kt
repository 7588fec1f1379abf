/*
 * Sorts live exam progress entries by startedAt, earliest first, using compareValues on the two
 * start times.
 */
package com.example.ui.components

import com.example.server.LiveExamProgress

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders live exam progress entries by their start time, earliest first.
class StartedAtComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Both arguments must be LiveExamProgress; any other value, null included, makes the cast
        // throw.
        val la = a as LiveExamProgress
        val lb = b as LiveExamProgress
        return compareValues(la.startedAt, lb.startedAt)
    }
}
