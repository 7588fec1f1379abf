/*
 * Seeds or migrates the course config, modules and questions, in that order, under one mutex so
 * only one initialization runs at a time. A missing config gets default values; an existing one
 * has stale workload values and URLs rewritten. Modules are seeded only into an empty table,
 * otherwise only module 3 is patched. Questions are reinserted from the seed whenever the stored
 * list differs.
 */
package com.example.data.local

import com.example.data.repository.SyncRepository
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DatabaseInitializer(private val db: AppDatabase) {
    private val mutex = Mutex()

    /**
     * withLock makes concurrent callers wait, so two callers cannot both find empty tables and
     * seed them twice.
     */
    suspend fun ensureInitialized(): Unit = mutex.withLock {
        // Ensure config exists and migrate the early seed to the real course defaults.
        val configDao = db.courseConfigDao()
        val existingConfig = configDao.getConfig()

        if (existingConfig == null) {
            configDao.upsert(CourseConfigEntity())
        } else {
            // Example: hours 40 with minutes 60 counts as legacy, and so does hours 1 with minutes
            // 30; only minutes of exactly 60 with hours outside 2, 3 and 40 passes.
            val hasLegacyWorkload =
                existingConfig.officialWorkloadHours in listOf(2, 3, 40) ||
                    existingConfig.officialWorkloadMinutes != 60

            // Migração: normaliza a URL da API e move a URL pública do host antigo para o domínio oficial.
            val normalizedApiBaseUrl = SyncRepository.normalizeApiBaseUrl(existingConfig.apiBaseUrl)
            // A change made by normalization also counts, so the copy below stores the normalized
            // URL even when the public URL is fine.
            val hasLegacyHostedPublicUrl =
                normalizedApiBaseUrl != existingConfig.apiBaseUrl ||
                    existingConfig.activeCoursePublicUrl
                        ?.contains("legacyhost.example/course-site.example", ignoreCase = true) == true

            if (hasLegacyWorkload || hasLegacyHostedPublicUrl) {
                // A null public URL stays null, and the replacement only matches the full prefix
                // including scheme and trailing slash.
                val migratedPublicUrl = existingConfig.activeCoursePublicUrl
                    ?.replace(
                        "https://legacyhost.example/course-site.example/",
                        "https://course-site.example/",
                        ignoreCase = true
                    )

                // Whichever condition triggered, both workload fields are reset to 1 and 60.
                configDao.upsert(
                    existingConfig.copy(
                        officialWorkloadHours = 1,
                        officialWorkloadMinutes = 60,
                        apiBaseUrl = normalizedApiBaseUrl,
                        activeCoursePublicUrl = migratedPublicUrl
                    )
                )
            }
        }

        // Ensure modules exist
        val moduleDao = db.courseModuleDao()
        if (moduleDao.count() == 0) {
            moduleDao.insertAll(CurriculumSeed.modules)
        } else {
            // O Módulo 3 acompanha o título da semente; o conteúdo antigo
            // ("6. CONDUÇÃO DE ORAÇÕES BREVES") recebe o título de seção corrigido.
            val dbModule3 = moduleDao.getById(3)
            val seedModule3 = CurriculumSeed.modules.find { it.id == 3 }
            // If either module 3 is absent, nothing is changed.
            if (dbModule3 != null && seedModule3 != null) {
                val needsUpdate = dbModule3.title != seedModule3.title ||
                    dbModule3.fullContent.contains("6. CONDUÇÃO DE ORAÇÕES BREVES")
                if (needsUpdate) {
                    // When only the title differed, this replace leaves the content as it was.
                    val updatedContent = dbModule3.fullContent.replace(
                        "6. CONDUÇÃO DE ORAÇÕES BREVES",
                        "6. CONDUTA DE ORAÇÕES BREVES"
                    )
                    moduleDao.update(
                        dbModule3.copy(
                            title = seedModule3.title,
                            fullContent = updatedContent
                        )
                    )
                }
            }
        }

        // Ensure questions exist or are migrated
        val questionDao = db.questionDao()
        val existingQuestions = questionDao.getAll()
        // List equality compares element by element in order, so a reordered or edited question
        // also triggers the reinsert.
        if (existingQuestions.size != CurriculumSeed.questions.size || existingQuestions != CurriculumSeed.questions) {
            questionDao.insertAll(CurriculumSeed.questions)
        } else {
            // Banco já igual à semente: aplica apenas a migração
            // da nomenclatura do Módulo 3.
            questionDao.migrateModule3Nomenclature()
        }
    }
}
