/*
 * Wraps one student and a shared selection state as a zero-argument click callback that selects
 * that student.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.local.StudentEntity

internal class SelectStudentClick1(
    private val student: StudentEntity,
    private val selectedStudentState: MutableState<StudentEntity?>
) : Function0<Unit> {
    override fun invoke() {
        select()
    }

    fun select() {
        // Replaces any previous selection, including an empty one.
        selectedStudentState.value = student
    }
}
