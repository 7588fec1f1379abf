/*
 * Turns a tap into an attendance record for one student and module, and does nothing when the
 * professor flag is already set.
 */
package com.example.ui.screens

import com.example.data.local.CourseModuleEntity
import com.example.data.local.StudentEntity

private class RegisterAttendanceAction(
    private val profChecked: Boolean,
    private val onRegisterAttendance: ((Long, Int) -> Unit)?,
    private val student: StudentEntity,
    private val module: CourseModuleEntity,
    private val onStartModule: (Long, Int) -> Unit,
    private val onCompleteModule: (Long, Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // profChecked is fixed when the object is built, so if it is true, every call returns
        // without calling any handler.
        if (!profChecked) {
            // Without a single attendance handler, start and complete the module in turn.
            if (onRegisterAttendance != null) onRegisterAttendance(student.id, module.id)
            else {
                onStartModule(student.id, module.id)
                onCompleteModule(student.id, module.id)
            }
        }
    }
}
