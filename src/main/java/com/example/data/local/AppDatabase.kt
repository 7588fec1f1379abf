/*
 * Defines the Room database of locally stored entities and hands out one shared instance through a
 * double-checked, synchronized getInstance. Before the first build in a process, it tries to copy
 * the existing database file aside as a one-time backup. The numbered Migration objects carry the
 * schema forward from version 1 up to 13. Upgrades add columns and one table, index a login
 * column, normalise workload values and rewrite stored URLs.
 */
package com.example.data.local

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room compares this version with the one stored in the file and runs the registered migrations in
 * between; with exportSchema false, no schema JSON is written at build time.
 */
@Database(
    entities = [
        StudentEntity::class,
        ExamAttemptEntity::class,
        CertificateEntity::class,
        DigitalIdCardEntity::class,
        ActivityLogEntity::class,
        SyncLogEntity::class,
        CourseModuleEntity::class,
        QuestionEntity::class,
        CourseConfigEntity::class,
        UserEntity::class,
        PendingDeletionEntity::class
    ],
    version = 13,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun studentDao(): StudentDao
    abstract fun examAttemptDao(): ExamAttemptDao
    abstract fun certificateDao(): CertificateDao
    abstract fun digitalIdCardDao(): DigitalIdCardDao
    abstract fun activityLogDao(): ActivityLogDao
    abstract fun syncLogDao(): SyncLogDao
    abstract fun courseModuleDao(): CourseModuleDao
    abstract fun questionDao(): QuestionDao
    abstract fun courseConfigDao(): CourseConfigDao
    abstract fun userDao(): UserDao
    abstract fun pendingDeletionDao(): PendingDeletionDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Backup defensivo do arquivo .db existente ANTES da 1ª migração.
         * Roda uma única vez por instalação (flag "pre_v3_backup_done").
         */
        private fun backupExistingDatabaseBeforeMigration(context: android.content.Context) {
            // Every failure, including I/O errors, is swallowed here, so a missing backup never
            // stops the database from opening.
            try {
                val dbFile = context.getDatabasePath(DB_NAME)
                // A fresh install has no file yet, so it returns without writing the flag; the
                // backup then happens in a later process, once the file exists and before the next
                // first build.
                if (!dbFile.exists() || dbFile.length() == 0L) return

                val backupDir = java.io.File(context.filesDir, "backups")
                backupDir.mkdirs()

                // The flag file limits the backup to once per install, however many processes
                // start later.
                val flagFile = java.io.File(backupDir, "pre_v3_backup_done.flag")
                if (flagFile.exists()) return

                val timestamp = System.currentTimeMillis()
                val backupFile = java.io.File(backupDir, "backup_pre_v3_$timestamp.db")

                // The millisecond timestamp keeps backup names unique, and overwrite only matters
                // if a name repeats.
                dbFile.copyTo(backupFile, overwrite = true)

                // Changes not yet checkpointed can sit in the write-ahead log beside the main
                // file, so it is copied under a matching suffix.
                val wal = java.io.File(dbFile.absolutePath + "-wal")
                if (wal.exists()) {
                    wal.copyTo(java.io.File(backupFile.absolutePath + "-wal"), overwrite = true)
                }

                // The flag is written only after the copies succeed, so a failed copy is retried
                // on the next first build.
                flagFile.writeText("ok")
            } catch (_: Throwable) {
                // Backup não pode crashar o app.
            }
        }

        /**
         * Callers may pass any Context; only the application context is kept by Room, so an
         * activity is never retained by the singleton.
         */
        fun getInstance(context: android.content.Context): AppDatabase {
            // The fast path returns an existing instance without locking; only the first callers
            // contend for the lock.
            return INSTANCE ?: synchronized(this) {
                // The backup runs inside the lock and before the builder, so it happens at most
                // once per process and before Room can run a migration.
                if (INSTANCE == null) {
                    backupExistingDatabaseBeforeMigration(context.applicationContext)
                }
                // The second null check stops a thread that waited on the lock from building a
                // second database.
                INSTANCE ?: run {
                    val instance = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DB_NAME)
                        .addMigrations(
                            MIGRATION_1_2,
                            MIGRATION_2_3,
                            MIGRATION_3_4,
                            MIGRATION_4_5,
                            MIGRATION_5_6,
                            MIGRATION_6_7,
                            MIGRATION_7_8,
                            MIGRATION_8_9,
                            MIGRATION_9_10,
                            MIGRATION_10_11,
                            MIGRATION_11_12,
                            MIGRATION_12_13
                        )
                        .build()
                    // Assigning the field inside the lock publishes the instance to the fast path
                    // for all later calls.
                    INSTANCE = instance
                    instance
                }
            }
        }

        /**
         * Adds per-student cycle, attempt and release-tracking columns; existing rows get cycle 1
         * and zero counters through the defaults.
         */
        val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE alunos ADD COLUMN studyCycle INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE alunos ADD COLUMN failedAttemptsInCycle INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE alunos ADD COLUMN requiresCourseRedo INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE alunos ADD COLUMN lastExamReleasedBy TEXT")
                db.execSQL("ALTER TABLE alunos ADD COLUMN lastExamReleasedAt INTEGER")
                db.execSQL("ALTER TABLE alunos ADD COLUMN releasedAttemptNumber INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Adds block-state columns to students; existing students start with isBlocked 0 and null
         * block details.
         */
        val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE alunos ADD COLUMN isBlocked INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE alunos ADD COLUMN previousStatusBeforeBlock TEXT")
                db.execSQL("ALTER TABLE alunos ADD COLUMN blockedAt INTEGER")
                db.execSQL("ALTER TABLE alunos ADD COLUMN blockedBy TEXT")
            }
        }

        /**
         * SQLite can only add a NOT NULL column when it has a default, which fills every existing
         * row.
         */
        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE alunos ADD COLUMN unlockPasswordHash TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Normalises workload again: a config row of 2 hours and 120 minutes matches the WHERE
         * clause and becomes 1 and 60, and a certificate with 120 becomes 60, while rows already
         * at 60 minutes are left alone.
         */
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("UPDATE configuracoes_curso SET officialWorkloadHours = 1, officialWorkloadMinutes = 60 WHERE officialWorkloadHours IN (2, 3, 40) OR officialWorkloadMinutes != 60")
                db.execSQL("UPDATE certificados SET workloadHours = 60 WHERE workloadHours IN (2, 3, 40, 120, 200)")
            }
        }

        /**
         * Upgrading from version 8 to 10 chains two rewrites: a config at 3 hours and 200 minutes
         * becomes 2 and 120 here, then 1 and 60 in the next migration.
         */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("UPDATE configuracoes_curso SET officialWorkloadHours = 2, officialWorkloadMinutes = 120 WHERE officialWorkloadHours IN (3, 40) OR officialWorkloadMinutes != 120")
                db.execSQL("UPDATE certificados SET workloadHours = 120 WHERE workloadHours IN (3, 40, 200)")
            }
        }

        /**
         * Three nullable timestamps are added, so existing students read null for every module.
         */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE alunos ADD COLUMN module1StudentCompletedAt INTEGER")
                db.execSQL("ALTER TABLE alunos ADD COLUMN module2StudentCompletedAt INTEGER")
                db.execSQL("ALTER TABLE alunos ADD COLUMN module3StudentCompletedAt INTEGER")
            }
        }

        /**
         * SQLite treats NULLs as distinct in a unique index, so existing users, whose new login is
         * NULL, do not clash when the index is created.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE usuarios ADD COLUMN login TEXT")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_usuarios_login ON usuarios(login)")
            }
        }

        /**
         * Existing users get a JSON object with no keys as their permissions value.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE usuarios ADD COLUMN permissionsJson TEXT NOT NULL DEFAULT '{}'")
            }
        }

        /**
         * The new table's columns must match what Room expects for the pending-deletion entity, or
         * Room rejects the schema when it validates after migrating.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE alunos ADD COLUMN remotePhotoUrl TEXT")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS exclusoes_pendentes (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "studentCode TEXT NOT NULL, " +
                        "cpf TEXT NOT NULL, " +
                        "studentName TEXT NOT NULL, " +
                        "deletedBy TEXT NOT NULL, " +
                        "deletedAt INTEGER NOT NULL)"
                )
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each rewrite only touches rows whose LIKE pattern matches, and REPLACE swaps
                // only the prefix, so each URL keeps its path and query.
                db.execSQL("UPDATE configuracoes_curso SET apiBaseUrl = REPLACE(apiBaseUrl, 'https://hosting.example/portal.example/', 'https://portal.example/') WHERE apiBaseUrl LIKE '%hosting.example/portal.example%'")
                db.execSQL("UPDATE configuracoes_curso SET activeCoursePublicUrl = REPLACE(activeCoursePublicUrl, 'https://hosting.example/portal.example/', 'https://portal.example/') WHERE activeCoursePublicUrl LIKE '%hosting.example/portal.example%'")

                db.execSQL("UPDATE carteirinhas SET verificationUrl = REPLACE(verificationUrl, 'https://hosting.example/portal.example/', 'https://portal.example/') WHERE verificationUrl LIKE '%hosting.example/portal.example%'")
                db.execSQL("UPDATE certificados SET verificationUrl = REPLACE(verificationUrl, 'https://hosting.example/portal.example/', 'https://portal.example/') WHERE verificationUrl LIKE '%hosting.example/portal.example%'")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is added with default 200, so the WHERE below matches only rows whose
                // old hours were 40 or whose minutes differ from 200.
                db.execSQL("ALTER TABLE configuracoes_curso ADD COLUMN officialWorkloadMinutes INTEGER NOT NULL DEFAULT 200")
                db.execSQL("ALTER TABLE configuracoes_curso ADD COLUMN courseActive INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE configuracoes_curso ADD COLUMN activeCourseSessionCode TEXT")
                db.execSQL("ALTER TABLE configuracoes_curso ADD COLUMN activeCourseProfessorEmail TEXT")
                db.execSQL("ALTER TABLE configuracoes_curso ADD COLUMN activeCourseStartedAt INTEGER")
                db.execSQL("ALTER TABLE configuracoes_curso ADD COLUMN activeCoursePublicUrl TEXT")
                // A config at 40 hours becomes 3 hours and 200 minutes; later migrations move it
                // on to 2 and 120, then 1 and 60.
                db.execSQL("UPDATE configuracoes_curso SET officialWorkloadHours = 3, officialWorkloadMinutes = 200 WHERE officialWorkloadHours = 40 OR officialWorkloadMinutes != 200")
                db.execSQL("UPDATE certificados SET workloadHours = 200 WHERE workloadHours = 40")
            }
        }

        /**
         * Module release flags start at 0, so modules that already exist stay unreleased until
         * set.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE modulos ADD COLUMN isReleasedToStudents INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE modulos ADD COLUMN releasedAt INTEGER")
                db.execSQL("ALTER TABLE alunos ADD COLUMN examWindowEndsAt INTEGER")
                db.execSQL("ALTER TABLE configuracoes_curso ADD COLUMN activeExamStartedAt INTEGER")
                db.execSQL("ALTER TABLE configuracoes_curso ADD COLUMN activeExamEndsAt INTEGER")
            }
        }

        /**
         * This file name is used both for the Room builder and for locating the file to back up,
         * so the two always refer to the same database.
         */
        private const val DB_NAME = "chamar_icbm_offline.db"
    }
}
