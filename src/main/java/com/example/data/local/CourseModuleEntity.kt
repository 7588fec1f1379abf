/*
 * Room row for one course module, holding its text content, expected duration and whether it has
 * been released to students.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "course_modules")
data class CourseModuleEntity(
    @PrimaryKey val id: Int,
    val orderNumber: Int,
    val title: String,
    val subtitle: String,
    val presentation: String,
    val fullContent: String,
    val didacticMaterial: String,
    val estimatedMinutes: Int = 60,
    val isReleasedToStudents: Boolean = false,
    val releasedAt: Long? = null
)
