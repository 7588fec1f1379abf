/*
 * Invoking this callback with no arguments writes its captured student into the shared selection
 * holder.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.local.StudentEntity

internal class SelectStudentClick2(
    private val student: StudentEntity,
    private val selectedStudentState: MutableState<StudentEntity?>
) : Function0<Unit> {
    override fun invoke() {
        select()
    }

    fun select() {
        // The last call wins and replaces any earlier selection.
        selectedStudentState.value = student
    }
}
