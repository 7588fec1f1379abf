package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Configurações gerais do curso e do instituto.
 */
@Entity(tableName = "course_configs")
data class CourseConfigEntity(
    @PrimaryKey val id: Int = 1,
    val courseName: String = "Curso de Capelania – EEF",
    val instituteName: String = "Escola Exemplo de Formação",
    val passingScorePercent: Int = 70,
    val officialWorkloadHours: Int = 1,
    val officialWorkloadMinutes: Int = 60,
    val validityDays: Int = 365,
    val authorizedSignerName: String = "Diretoria Acadêmica – EEF",
    val authorizedSignerRole: String = "Coordenação Nacional de Capelania",
    val apiBaseUrl: String = "https://escola.example/api/",
    val lastSyncAt: Long? = null,
    val activeExamStartedAt: Long? = null,
    val activeExamEndsAt: Long? = null,
    val courseActive: Boolean = false,
    val activeCourseSessionCode: String? = null,
    val activeCourseProfessorEmail: String? = null,
    val activeCourseStartedAt: Long? = null,
    val activeCoursePublicUrl: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
    val syncStatus: String = "SYNCED"
)
