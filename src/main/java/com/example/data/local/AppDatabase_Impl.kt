/*
 * Describes the Room schema for an eleven-table local database and supplies the DAOs that work
 * against it. On open, the delegate built in createOpenDelegate either creates every table and
 * index from SQL text or checks an existing file table by table. It checks each table against a
 * column-and-index description of the same shape. The invalidation tracker, clearAllTables and
 * onValidateSchema each repeat the same eleven table names, so adding, renaming or removing a
 * table means editing createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker
 * and clearAllTables together. DAO objects are created lazily, once per database instance, and
 * handed out through the accessor overrides at the end.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Only silences compiler warnings for casts, unchecked casts and deprecated calls in this class;
 * it changes no runtime behaviour, so removing it affects build output only.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION"])
internal class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's lazy defaults to synchronized initialization, so the UserDao_Impl is built on the
   * first userDao() call and that one instance is returned ever after, even if two threads race on
   * first access. Passing this database to the constructor ties the DAO to this instance; a second
   * AppDatabase_Impl gets its own DAOs. The ten fields below follow the same pattern for their DAO
   * types.
   */
  private val _userDao: Lazy<UserDao> = lazy {
    UserDao_Impl(this)
  }

  private val _courseConfigDao: Lazy<CourseConfigDao> = lazy {
    CourseConfigDao_Impl(this)
  }

  private val _courseModuleDao: Lazy<CourseModuleDao> = lazy {
    CourseModuleDao_Impl(this)
  }

  private val _studentDao: Lazy<StudentDao> = lazy {
    StudentDao_Impl(this)
  }

  private val _questionDao: Lazy<QuestionDao> = lazy {
    QuestionDao_Impl(this)
  }

  private val _examAttemptDao: Lazy<ExamAttemptDao> = lazy {
    ExamAttemptDao_Impl(this)
  }

  private val _digitalIdCardDao: Lazy<DigitalIdCardDao> = lazy {
    DigitalIdCardDao_Impl(this)
  }

  private val _certificateDao: Lazy<CertificateDao> = lazy {
    CertificateDao_Impl(this)
  }

  private val _syncLogDao: Lazy<SyncLogDao> = lazy {
    SyncLogDao_Impl(this)
  }

  private val _activityLogDao: Lazy<ActivityLogDao> = lazy {
    ActivityLogDao_Impl(this)
  }

  /**
   * Last of the lazily built DAOs; like the others it costs nothing until pendingDeletionDao() is
   * first called.
   */
  private val _pendingDeletionDao: Lazy<PendingDeletionDao> = lazy {
    PendingDeletionDao_Impl(this)
  }

  /**
   * Builds the object Room consults when the file is opened: it creates tables on a fresh file,
   * drops them when destructive recreation is chosen, runs hooks around migrations and verifies
   * the schema afterwards.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The integer 13 is the schema version given to RoomOpenDelegate, and the first string is the
    // identity hash that createAllTables also writes into room_master_table; the two copies must
    // stay identical or the stored value will not match on the next open.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(13,
        "2dca48fec797e8c76c586e1ea7ea3ad7", "a83a8e8daa3cf90d9da4f1441e20345e") {
      // Runs on an empty file. Every statement uses IF NOT EXISTS, so repeating it over tables
      // that already exist leaves them and their rows untouched. Tables are created before their
      // indexes because each CREATE INDEX names a table that must already exist.
      public override fun createAllTables(connection: SQLiteConnection): Unit {
        // usuarios uses AUTOINCREMENT, so SQLite never reuses an id, even after the row with the
        // highest id is deleted. Every column except login is NOT NULL, and onValidateSchema
        // expects exactly these twelve columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `usuarios` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `email` TEXT NOT NULL, `login` TEXT, `name` TEXT NOT NULL, `role` TEXT NOT NULL, `passwordHash` TEXT NOT NULL, `permissionsJson` TEXT NOT NULL, `isBlocked` INTEGER NOT NULL, `mustChangePassword` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `syncStatus` TEXT NOT NULL)")
        // The unique email index rejects a second user with the same email string. The comparison
        // uses SQLite's default binary collation, so emails that differ only in letter case count
        // as different.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_usuarios_email` ON `usuarios` (`email`)")
        // login is nullable but uniquely indexed. SQLite treats NULLs as distinct in a unique
        // index, so any number of users may have no login, while two users both with login "abc"
        // make the second insert fail.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_usuarios_login` ON `usuarios` (`login`)")
        // configuracoes_curso has a plain INTEGER primary key without AUTOINCREMENT, so the id
        // comes from the caller. The nullable columns lastSyncAt, activeExamStartedAt,
        // activeExamEndsAt and the four activeCourse* fields hold NULL when no such value is set,
        // while courseActive itself is NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `configuracoes_curso` (`id` INTEGER NOT NULL, `courseName` TEXT NOT NULL, `instituteName` TEXT NOT NULL, `passingScorePercent` INTEGER NOT NULL, `officialWorkloadHours` INTEGER NOT NULL, `officialWorkloadMinutes` INTEGER NOT NULL, `validityDays` INTEGER NOT NULL, `authorizedSignerName` TEXT NOT NULL, `authorizedSignerRole` TEXT NOT NULL, `apiBaseUrl` TEXT NOT NULL, `lastSyncAt` INTEGER, `activeExamStartedAt` INTEGER, `activeExamEndsAt` INTEGER, `courseActive` INTEGER NOT NULL, `activeCourseSessionCode` TEXT, `activeCourseProfessorEmail` TEXT, `activeCourseStartedAt` INTEGER, `activeCoursePublicUrl` TEXT, `updatedAt` INTEGER NOT NULL, `syncStatus` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // modulos also takes its id from the caller. releasedAt is the only nullable column here,
        // so a row can exist with isReleasedToStudents set while its release time is still NULL,
        // or the other way around. Nothing at this level ties the two together.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `modulos` (`id` INTEGER NOT NULL, `orderNumber` INTEGER NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT NOT NULL, `presentation` TEXT NOT NULL, `fullContent` TEXT NOT NULL, `didacticMaterial` TEXT NOT NULL, `estimatedMinutes` INTEGER NOT NULL, `isReleasedToStudents` INTEGER NOT NULL, `releasedAt` INTEGER, PRIMARY KEY(`id`))")
        // alunos holds the student record along with per-module progress, exam authorization and
        // block state, all in one row. module1 to module3 each get an Unlocked flag plus three
        // nullable timestamps, so adding a fourth module means new columns here and matching
        // entries in onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `alunos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `studentCode` TEXT NOT NULL, `photoPath` TEXT, `remotePhotoUrl` TEXT, `fullName` TEXT NOT NULL, `cpf` TEXT NOT NULL, `email` TEXT NOT NULL, `phone` TEXT NOT NULL, `birthDate` TEXT NOT NULL, `institutionName` TEXT NOT NULL, `ecclesiasticalRole` TEXT NOT NULL, `cep` TEXT NOT NULL, `street` TEXT NOT NULL, `number` TEXT NOT NULL, `complement` TEXT NOT NULL, `neighborhood` TEXT NOT NULL, `city` TEXT NOT NULL, `stateUf` TEXT NOT NULL, `unlockPasswordHash` TEXT NOT NULL, `lgpdAccepted` INTEGER NOT NULL, `lgpdAcceptedAt` INTEGER NOT NULL, `enrolledAt` INTEGER NOT NULL, `activatedAt` INTEGER NOT NULL, `expiresAt` INTEGER NOT NULL, `responsibleProfessor` TEXT NOT NULL, `module1Unlocked` INTEGER NOT NULL, `module1StartedAt` INTEGER, `module1StudentCompletedAt` INTEGER, `module1CompletedAt` INTEGER, `module2Unlocked` INTEGER NOT NULL, `module2StartedAt` INTEGER, `module2StudentCompletedAt` INTEGER, `module2CompletedAt` INTEGER, `module3Unlocked` INTEGER NOT NULL, `module3StartedAt` INTEGER, `module3StudentCompletedAt` INTEGER, `module3CompletedAt` INTEGER, `examAuthorized` INTEGER NOT NULL, `examAuthorizedAt` INTEGER, `examWindowEndsAt` INTEGER, `retakeAuthorized` INTEGER NOT NULL, `studyCycle` INTEGER NOT NULL, `failedAttemptsInCycle` INTEGER NOT NULL, `requiresCourseRedo` INTEGER NOT NULL, `lastExamReleasedBy` TEXT, `lastExamReleasedAt` INTEGER, `releasedAttemptNumber` INTEGER NOT NULL, `status` TEXT NOT NULL, `isBlocked` INTEGER NOT NULL, `previousStatusBeforeBlock` TEXT, `blockedAt` INTEGER, `blockedBy` TEXT, `updatedAt` INTEGER NOT NULL, `syncStatus` TEXT NOT NULL)")
        // A unique index on studentCode means two students can never share a code; inserting a
        // duplicate fails or triggers whatever conflict strategy the calling DAO uses.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_alunos_studentCode` ON `alunos` (`studentCode`)")
        // cpf is unique within alunos, so a second enrolment with the same cpf string collides.
        // Differently formatted strings, such as with or without punctuation, are distinct values
        // to SQLite.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_alunos_cpf` ON `alunos` (`cpf`)")
        // questoes takes its id from the caller and stores exactly four options plus correctOption
        // as free text. No constraint here limits correctOption to the four option columns, and
        // moduleTag has no index, so filtering by tag scans the table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `questoes` (`id` INTEGER NOT NULL, `moduleTag` TEXT NOT NULL, `questionText` TEXT NOT NULL, `optionA` TEXT NOT NULL, `optionB` TEXT NOT NULL, `optionC` TEXT NOT NULL, `optionD` TEXT NOT NULL, `correctOption` TEXT NOT NULL, `explanation` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Attempts repeat studentCode and a name snapshot next to studentId, so they keep their
        // own copy of those values if the student row changes later. No FOREIGN KEY clause exists,
        // so deleting a student leaves its attempts in place.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tentativas_provas` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `studentId` INTEGER NOT NULL, `studentCode` TEXT NOT NULL, `studentNameSnapshot` TEXT NOT NULL, `attemptNumber` INTEGER NOT NULL, `startedAt` INTEGER NOT NULL, `finishedAt` INTEGER NOT NULL, `durationSeconds` INTEGER NOT NULL, `totalQuestions` INTEGER NOT NULL, `correctCount` INTEGER NOT NULL, `wrongCount` INTEGER NOT NULL, `scorePercent` INTEGER NOT NULL, `passingThresholdUsed` INTEGER NOT NULL, `approved` INTEGER NOT NULL, `answersSummaryJson` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `syncStatus` TEXT NOT NULL)")
        // This index is non-unique because one student can have many attempts; it only speeds
        // lookups by studentId.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tentativas_provas_studentId` ON `tentativas_provas` (`studentId`)")
        // carteirinhas stores attemptId and studentId as plain integers with no foreign keys, so
        // SQLite does not check that either one points at an existing row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `carteirinhas` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `studentId` INTEGER NOT NULL, `attemptId` INTEGER NOT NULL, `studentCode` TEXT NOT NULL, `studentName` TEXT NOT NULL, `cpf` TEXT NOT NULL, `institutionName` TEXT NOT NULL, `ecclesiasticalRole` TEXT NOT NULL, `photoPath` TEXT, `authCode` TEXT NOT NULL, `statusLabel` TEXT NOT NULL, `approved` INTEGER NOT NULL, `issuedAt` INTEGER NOT NULL, `validUntil` INTEGER NOT NULL, `verificationUrl` TEXT NOT NULL, `pdfPath` TEXT, `syncStatus` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_carteirinhas_studentId` ON `carteirinhas` (`studentId`)")
        // authCode must be unique among ID cards. The certificados table has its own separate
        // unique index, so the same code could appear once in each table.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_carteirinhas_authCode` ON `carteirinhas` (`authCode`)")
        // certificados stores maskedCpf where carteirinhas stores cpf, plus a copy of courseName
        // and signer fields taken at issue time rather than references to configuracoes_curso.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `certificados` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `studentId` INTEGER NOT NULL, `attemptId` INTEGER NOT NULL, `studentCode` TEXT NOT NULL, `studentName` TEXT NOT NULL, `maskedCpf` TEXT NOT NULL, `courseName` TEXT NOT NULL, `workloadHours` INTEGER NOT NULL, `authCode` TEXT NOT NULL, `signerName` TEXT NOT NULL, `signerRole` TEXT NOT NULL, `completedAt` INTEGER NOT NULL, `issuedAt` INTEGER NOT NULL, `verificationUrl` TEXT NOT NULL, `pdfPath` TEXT, `syncStatus` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_certificados_studentId` ON `certificados` (`studentId`)")
        // Uniqueness here is per table; an authCode already used by a card in carteirinhas does
        // not conflict with a certificate row.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_certificados_authCode` ON `certificados` (`authCode`)")
        // sincronizacoes has no syncStatus column, unlike the entity tables above, and no index on
        // timestamp, so time-ordered reads sort the whole table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sincronizacoes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `direction` TEXT NOT NULL, `sentCount` INTEGER NOT NULL, `receivedCount` INTEGER NOT NULL, `duplicatesDetected` INTEGER NOT NULL, `status` TEXT NOT NULL, `message` TEXT NOT NULL)")
        // logs_atividades records actor email and role as text rather than a user id, so entries
        // still read correctly after a user row is removed.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `logs_atividades` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `actorEmail` TEXT NOT NULL, `actorRole` TEXT NOT NULL, `action` TEXT NOT NULL, `details` TEXT NOT NULL, `syncStatus` TEXT NOT NULL)")
        // exclusoes_pendentes keeps studentCode and cpf without unique indexes, so the same
        // student can be queued for deletion more than once.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `exclusoes_pendentes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `studentCode` TEXT NOT NULL, `cpf` TEXT NOT NULL, `studentName` TEXT NOT NULL, `deletedBy` TEXT NOT NULL, `deletedAt` INTEGER NOT NULL)")
        // Room's bookkeeping table holds the identity hash. It is created last so that a failure
        // earlier in this method leaves no hash behind for a half-built schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one bookkeeping row under the fixed id, overwriting any
        // earlier hash. The literal must equal the identity hash passed to the delegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2dca48fec797e8c76c586e1ea7ea3ad7')")
      }

      // Drops the eleven entity tables; dropping a table also drops its indexes. room_master_table
      // is left in place, and createAllTables then rewrites its row with INSERT OR REPLACE.
      public override fun dropAllTables(connection: SQLiteConnection): Unit {
        connection.execSQL("DROP TABLE IF EXISTS `usuarios`")
        connection.execSQL("DROP TABLE IF EXISTS `configuracoes_curso`")
        connection.execSQL("DROP TABLE IF EXISTS `modulos`")
        connection.execSQL("DROP TABLE IF EXISTS `alunos`")
        connection.execSQL("DROP TABLE IF EXISTS `questoes`")
        connection.execSQL("DROP TABLE IF EXISTS `tentativas_provas`")
        connection.execSQL("DROP TABLE IF EXISTS `carteirinhas`")
        connection.execSQL("DROP TABLE IF EXISTS `certificados`")
        connection.execSQL("DROP TABLE IF EXISTS `sincronizacoes`")
        connection.execSQL("DROP TABLE IF EXISTS `logs_atividades`")
        connection.execSQL("DROP TABLE IF EXISTS `exclusoes_pendentes`")
      }

      // Intentionally empty: nothing extra runs after createAllTables on a new file.
      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      // Hooks the invalidation tracker to each newly opened connection. Without this, writes on
      // that connection would not reach observers of the tracked tables.
      public override fun onOpen(connection: SQLiteConnection): Unit {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step so that FTS sync triggers do not fire while tables are
      // being altered. None of the tables here is FTS, so the call finds nothing to drop unless
      // such triggers exist in the file.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      // Intentionally empty; schema checks happen in onValidateSchema instead.
      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Checks the tables one at a time in a fixed order and returns at the first mismatch, so the
      // message names only the first bad table even if later ones are also wrong. Each block
      // builds the expected TableInfo, reads the real one from the connection and compares them.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Keyed by column name, so the order of the put calls does not matter; only name, type,
        // nullability and primary-key position count.
        val _columnsUsuarios: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, notNull, primary-key position, default value
        // and origin. Position 1 marks id as the first and only key column; every other column
        // uses 0, meaning not part of the key.
        _columnsUsuarios.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsuarios.put("email", TableInfo.Column("email", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull is false because login is declared without NOT NULL in createAllTables; if one
        // side changes without the other, validation fails for usuarios.
        _columnsUsuarios.put("login", TableInfo.Column("login", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsuarios.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsuarios.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsuarios.put("passwordHash", TableInfo.Column("passwordHash", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsuarios.put("permissionsJson", TableInfo.Column("permissionsJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsuarios.put("isBlocked", TableInfo.Column("isBlocked", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsuarios.put("mustChangePassword", TableInfo.Column("mustChangePassword", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsuarios.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsuarios.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsuarios.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Stays empty because createAllTables declares no FOREIGN KEY clauses; adding one in SQL
        // only would make the sets differ.
        val _foreignKeysUsuarios: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsuarios: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, column list and sort orders. The name must match
        // the CREATE INDEX name exactly, since indexes are matched by their full description.
        _indicesUsuarios.add(TableInfo.Index("index_usuarios_email", true, listOf("email"),
            listOf("ASC")))
        _indicesUsuarios.add(TableInfo.Index("index_usuarios_login", true, listOf("login"),
            listOf("ASC")))
        val _infoUsuarios: TableInfo = TableInfo("usuarios", _columnsUsuarios, _foreignKeysUsuarios,
            _indicesUsuarios)
        // Reads the columns, foreign keys and indexes the table actually has on this connection,
        // giving a value of the same shape as _infoUsuarios.
        val _existingUsuarios: TableInfo = TableInfo.read(connection, "usuarios")
        // Equality covers the whole description, so a missing column, a changed NOT NULL, a
        // renamed index or a unique flag that differs all count as a mismatch.
        if (!_infoUsuarios.equals(_existingUsuarios)) {
          // The failure text is the table name and entity class on one line, then the expected and
          // found descriptions; trimMargin strips the leading spaces and the | margin so each part
          // starts at column zero.
          return RoomOpenDelegate.ValidationResult(false, """
              |usuarios(com.example.data.local.UserEntity).
              | Expected:
              |${_infoUsuarios}
              | Found:
              |${_existingUsuarios}
              """.trimMargin())
        }
        // configuracoes_curso expects twenty columns and no indexes, matching its CREATE TABLE,
        // which has none.
        val _columnsConfiguracoesCurso: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConfiguracoesCurso.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracoesCurso.put("courseName", TableInfo.Column("courseName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracoesCurso.put("instituteName", TableInfo.Column("instituteName", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracoesCurso.put("passingScorePercent",
            TableInfo.Column("passingScorePercent", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracoesCurso.put("officialWorkloadHours",
            TableInfo.Column("officialWorkloadHours", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracoesCurso.put("officialWorkloadMinutes",
            TableInfo.Column("officialWorkloadMinutes", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracoesCurso.put("validityDays", TableInfo.Column("validityDays", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracoesCurso.put("authorizedSignerName",
            TableInfo.Column("authorizedSignerName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracoesCurso.put("authorizedSignerRole",
            TableInfo.Column("authorizedSignerRole", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracoesCurso.put("apiBaseUrl", TableInfo.Column("apiBaseUrl", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // The nullable group starting with lastSyncAt mirrors the columns created without NOT
        // NULL; each one here carries notNull false.
        _columnsConfiguracoesCurso.put("lastSyncAt", TableInfo.Column("lastSyncAt", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracoesCurso.put("activeExamStartedAt",
            TableInfo.Column("activeExamStartedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracoesCurso.put("activeExamEndsAt",
            TableInfo.Column("activeExamEndsAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracoesCurso.put("courseActive", TableInfo.Column("courseActive", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracoesCurso.put("activeCourseSessionCode",
            TableInfo.Column("activeCourseSessionCode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracoesCurso.put("activeCourseProfessorEmail",
            TableInfo.Column("activeCourseProfessorEmail", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracoesCurso.put("activeCourseStartedAt",
            TableInfo.Column("activeCourseStartedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracoesCurso.put("activeCoursePublicUrl",
            TableInfo.Column("activeCoursePublicUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracoesCurso.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracoesCurso.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets stay empty: this table has neither foreign keys nor indexes in
        // createAllTables.
        val _foreignKeysConfiguracoesCurso: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConfiguracoesCurso: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConfiguracoesCurso: TableInfo = TableInfo("configuracoes_curso",
            _columnsConfiguracoesCurso, _foreignKeysConfiguracoesCurso,
            _indicesConfiguracoesCurso)
        val _existingConfiguracoesCurso: TableInfo = TableInfo.read(connection,
            "configuracoes_curso")
        // A mismatch in configuracoes_curso stops validation here, so modulos and later tables are
        // not checked in that run.
        if (!_infoConfiguracoesCurso.equals(_existingConfiguracoesCurso)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |configuracoes_curso(com.example.data.local.CourseConfigEntity).
              | Expected:
              |${_infoConfiguracoesCurso}
              | Found:
              |${_existingConfiguracoesCurso}
              """.trimMargin())
        }
        // modulos expects ten columns with id as key position 1 and no indexes.
        val _columnsModulos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsModulos.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsModulos.put("orderNumber", TableInfo.Column("orderNumber", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsModulos.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsModulos.put("subtitle", TableInfo.Column("subtitle", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsModulos.put("presentation", TableInfo.Column("presentation", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsModulos.put("fullContent", TableInfo.Column("fullContent", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsModulos.put("didacticMaterial", TableInfo.Column("didacticMaterial", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModulos.put("estimatedMinutes", TableInfo.Column("estimatedMinutes", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModulos.put("isReleasedToStudents",
            TableInfo.Column("isReleasedToStudents", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Only releasedAt is nullable in modulos, mirroring the single column created without NOT
        // NULL.
        _columnsModulos.put("releasedAt", TableInfo.Column("releasedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysModulos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesModulos: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoModulos: TableInfo = TableInfo("modulos", _columnsModulos, _foreignKeysModulos,
            _indicesModulos)
        val _existingModulos: TableInfo = TableInfo.read(connection, "modulos")
        if (!_infoModulos.equals(_existingModulos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |modulos(com.example.data.local.CourseModuleEntity).
              | Expected:
              |${_infoModulos}
              | Found:
              |${_existingModulos}
              """.trimMargin())
        }
        // alunos is the widest table checked, so this is where a column added in SQL but forgotten
        // here, or the other way around, most easily slips in.
        val _columnsAlunos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlunos.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("studentCode", TableInfo.Column("studentCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("photoPath", TableInfo.Column("photoPath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("remotePhotoUrl", TableInfo.Column("remotePhotoUrl", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("fullName", TableInfo.Column("fullName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("cpf", TableInfo.Column("cpf", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("email", TableInfo.Column("email", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("birthDate", TableInfo.Column("birthDate", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("institutionName", TableInfo.Column("institutionName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("ecclesiasticalRole", TableInfo.Column("ecclesiasticalRole", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("cep", TableInfo.Column("cep", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("street", TableInfo.Column("street", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("number", TableInfo.Column("number", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("complement", TableInfo.Column("complement", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("neighborhood", TableInfo.Column("neighborhood", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("city", TableInfo.Column("city", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("stateUf", TableInfo.Column("stateUf", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("unlockPasswordHash", TableInfo.Column("unlockPasswordHash", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("lgpdAccepted", TableInfo.Column("lgpdAccepted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("lgpdAcceptedAt", TableInfo.Column("lgpdAcceptedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("enrolledAt", TableInfo.Column("enrolledAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("activatedAt", TableInfo.Column("activatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("responsibleProfessor", TableInfo.Column("responsibleProfessor", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Each module block has one NOT NULL unlock flag and three nullable timestamps; module2
        // and module3 repeat the same four entries, and the flags are the only required columns in
        // each group.
        _columnsAlunos.put("module1Unlocked", TableInfo.Column("module1Unlocked", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("module1StartedAt", TableInfo.Column("module1StartedAt", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("module1StudentCompletedAt",
            TableInfo.Column("module1StudentCompletedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("module1CompletedAt", TableInfo.Column("module1CompletedAt", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("module2Unlocked", TableInfo.Column("module2Unlocked", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("module2StartedAt", TableInfo.Column("module2StartedAt", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("module2StudentCompletedAt",
            TableInfo.Column("module2StudentCompletedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("module2CompletedAt", TableInfo.Column("module2CompletedAt", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("module3Unlocked", TableInfo.Column("module3Unlocked", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("module3StartedAt", TableInfo.Column("module3StartedAt", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("module3StudentCompletedAt",
            TableInfo.Column("module3StudentCompletedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("module3CompletedAt", TableInfo.Column("module3CompletedAt", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // examAuthorized and retakeAuthorized are NOT NULL, while the matching authorization time,
        // window end and release fields are nullable and may be NULL.
        _columnsAlunos.put("examAuthorized", TableInfo.Column("examAuthorized", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("examAuthorizedAt", TableInfo.Column("examAuthorizedAt", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("examWindowEndsAt", TableInfo.Column("examWindowEndsAt", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("retakeAuthorized", TableInfo.Column("retakeAuthorized", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("studyCycle", TableInfo.Column("studyCycle", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("failedAttemptsInCycle", TableInfo.Column("failedAttemptsInCycle",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("requiresCourseRedo", TableInfo.Column("requiresCourseRedo", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("lastExamReleasedBy", TableInfo.Column("lastExamReleasedBy", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("lastExamReleasedAt", TableInfo.Column("lastExamReleasedAt", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // releasedAttemptNumber, studyCycle and failedAttemptsInCycle are all required integers,
        // so every student row must carry a value for each.
        _columnsAlunos.put("releasedAttemptNumber", TableInfo.Column("releasedAttemptNumber",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("isBlocked", TableInfo.Column("isBlocked", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The block fields previousStatusBeforeBlock, blockedAt and blockedBy are all nullable,
        // while isBlocked just above is required.
        _columnsAlunos.put("previousStatusBeforeBlock",
            TableInfo.Column("previousStatusBeforeBlock", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("blockedAt", TableInfo.Column("blockedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("blockedBy", TableInfo.Column("blockedBy", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlunos.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlunos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlunos: MutableSet<TableInfo.Index> = mutableSetOf()
        // The two unique indexes declared here must match the two CREATE UNIQUE INDEX statements
        // for alunos in name, column and uniqueness.
        _indicesAlunos.add(TableInfo.Index("index_alunos_studentCode", true, listOf("studentCode"),
            listOf("ASC")))
        _indicesAlunos.add(TableInfo.Index("index_alunos_cpf", true, listOf("cpf"), listOf("ASC")))
        val _infoAlunos: TableInfo = TableInfo("alunos", _columnsAlunos, _foreignKeysAlunos,
            _indicesAlunos)
        // A mismatch message for this table is long because both descriptions list every column.
        val _existingAlunos: TableInfo = TableInfo.read(connection, "alunos")
        if (!_infoAlunos.equals(_existingAlunos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |alunos(com.example.data.local.StudentEntity).
              | Expected:
              |${_infoAlunos}
              | Found:
              |${_existingAlunos}
              """.trimMargin())
        }
        // questoes expects nine columns with id as the key and no indexes.
        val _columnsQuestoes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuestoes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestoes.put("moduleTag", TableInfo.Column("moduleTag", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestoes.put("questionText", TableInfo.Column("questionText", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestoes.put("optionA", TableInfo.Column("optionA", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestoes.put("optionB", TableInfo.Column("optionB", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestoes.put("optionC", TableInfo.Column("optionC", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestoes.put("optionD", TableInfo.Column("optionD", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestoes.put("correctOption", TableInfo.Column("correctOption", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestoes.put("explanation", TableInfo.Column("explanation", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuestoes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuestoes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoQuestoes: TableInfo = TableInfo("questoes", _columnsQuestoes, _foreignKeysQuestoes,
            _indicesQuestoes)
        val _existingQuestoes: TableInfo = TableInfo.read(connection, "questoes")
        if (!_infoQuestoes.equals(_existingQuestoes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |questoes(com.example.data.local.QuestionEntity).
              | Expected:
              |${_infoQuestoes}
              | Found:
              |${_existingQuestoes}
              """.trimMargin())
        }
        // tentativas_provas expects seventeen columns; all are NOT NULL, finishedAt and
        // durationSeconds included.
        val _columnsTentativasProvas: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTentativasProvas.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTentativasProvas.put("studentId", TableInfo.Column("studentId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTentativasProvas.put("studentCode", TableInfo.Column("studentCode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTentativasProvas.put("studentNameSnapshot",
            TableInfo.Column("studentNameSnapshot", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTentativasProvas.put("attemptNumber", TableInfo.Column("attemptNumber", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTentativasProvas.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTentativasProvas.put("finishedAt", TableInfo.Column("finishedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTentativasProvas.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTentativasProvas.put("totalQuestions", TableInfo.Column("totalQuestions", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTentativasProvas.put("correctCount", TableInfo.Column("correctCount", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTentativasProvas.put("wrongCount", TableInfo.Column("wrongCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTentativasProvas.put("scorePercent", TableInfo.Column("scorePercent", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTentativasProvas.put("passingThresholdUsed",
            TableInfo.Column("passingThresholdUsed", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTentativasProvas.put("approved", TableInfo.Column("approved", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTentativasProvas.put("answersSummaryJson",
            TableInfo.Column("answersSummaryJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTentativasProvas.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTentativasProvas.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTentativasProvas: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTentativasProvas: MutableSet<TableInfo.Index> = mutableSetOf()
        // false is the unique flag, matching the plain CREATE INDEX for studentId; setting it to
        // true here alone would fail validation.
        _indicesTentativasProvas.add(TableInfo.Index("index_tentativas_provas_studentId", false,
            listOf("studentId"), listOf("ASC")))
        val _infoTentativasProvas: TableInfo = TableInfo("tentativas_provas",
            _columnsTentativasProvas, _foreignKeysTentativasProvas, _indicesTentativasProvas)
        // When this check fails, the message names ExamAttemptEntity as the entity behind
        // tentativas_provas.
        val _existingTentativasProvas: TableInfo = TableInfo.read(connection, "tentativas_provas")
        if (!_infoTentativasProvas.equals(_existingTentativasProvas)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tentativas_provas(com.example.data.local.ExamAttemptEntity).
              | Expected:
              |${_infoTentativasProvas}
              | Found:
              |${_existingTentativasProvas}
              """.trimMargin())
        }
        // carteirinhas expects photoPath and pdfPath as its only nullable columns.
        val _columnsCarteirinhas: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCarteirinhas.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCarteirinhas.put("studentId", TableInfo.Column("studentId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCarteirinhas.put("attemptId", TableInfo.Column("attemptId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCarteirinhas.put("studentCode", TableInfo.Column("studentCode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCarteirinhas.put("studentName", TableInfo.Column("studentName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCarteirinhas.put("cpf", TableInfo.Column("cpf", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCarteirinhas.put("institutionName", TableInfo.Column("institutionName", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCarteirinhas.put("ecclesiasticalRole",
            TableInfo.Column("ecclesiasticalRole", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCarteirinhas.put("photoPath", TableInfo.Column("photoPath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCarteirinhas.put("authCode", TableInfo.Column("authCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCarteirinhas.put("statusLabel", TableInfo.Column("statusLabel", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCarteirinhas.put("approved", TableInfo.Column("approved", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCarteirinhas.put("issuedAt", TableInfo.Column("issuedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCarteirinhas.put("validUntil", TableInfo.Column("validUntil", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCarteirinhas.put("verificationUrl", TableInfo.Column("verificationUrl", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCarteirinhas.put("pdfPath", TableInfo.Column("pdfPath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCarteirinhas.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCarteirinhas: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCarteirinhas: MutableSet<TableInfo.Index> = mutableSetOf()
        // This table has two indexes: a non-unique one on studentId and a unique one on authCode,
        // both with ascending order as in createAllTables.
        _indicesCarteirinhas.add(TableInfo.Index("index_carteirinhas_studentId", false,
            listOf("studentId"), listOf("ASC")))
        // The unique flag true matches CREATE UNIQUE INDEX for authCode.
        _indicesCarteirinhas.add(TableInfo.Index("index_carteirinhas_authCode", true,
            listOf("authCode"), listOf("ASC")))
        val _infoCarteirinhas: TableInfo = TableInfo("carteirinhas", _columnsCarteirinhas,
            _foreignKeysCarteirinhas, _indicesCarteirinhas)
        val _existingCarteirinhas: TableInfo = TableInfo.read(connection, "carteirinhas")
        if (!_infoCarteirinhas.equals(_existingCarteirinhas)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |carteirinhas(com.example.data.local.DigitalIdCardEntity).
              | Expected:
              |${_infoCarteirinhas}
              | Found:
              |${_existingCarteirinhas}
              """.trimMargin())
        }
        // certificados expects the same index pair as carteirinhas, under its own index names.
        val _columnsCertificados: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCertificados.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCertificados.put("studentId", TableInfo.Column("studentId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCertificados.put("attemptId", TableInfo.Column("attemptId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCertificados.put("studentCode", TableInfo.Column("studentCode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCertificados.put("studentName", TableInfo.Column("studentName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // maskedCpf is required text, so a certificate row cannot be stored without it.
        _columnsCertificados.put("maskedCpf", TableInfo.Column("maskedCpf", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCertificados.put("courseName", TableInfo.Column("courseName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // workloadHours is a required integer stored on each certificate, separate from the hour
        // and minute fields in configuracoes_curso.
        _columnsCertificados.put("workloadHours", TableInfo.Column("workloadHours", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCertificados.put("authCode", TableInfo.Column("authCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCertificados.put("signerName", TableInfo.Column("signerName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCertificados.put("signerRole", TableInfo.Column("signerRole", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCertificados.put("completedAt", TableInfo.Column("completedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCertificados.put("issuedAt", TableInfo.Column("issuedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCertificados.put("verificationUrl", TableInfo.Column("verificationUrl", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCertificados.put("pdfPath", TableInfo.Column("pdfPath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCertificados.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCertificados: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCertificados: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCertificados.add(TableInfo.Index("index_certificados_studentId", false,
            listOf("studentId"), listOf("ASC")))
        // The authCode index names certificados in its name; reusing the carteirinhas name would
        // not match the SQL.
        _indicesCertificados.add(TableInfo.Index("index_certificados_authCode", true,
            listOf("authCode"), listOf("ASC")))
        val _infoCertificados: TableInfo = TableInfo("certificados", _columnsCertificados,
            _foreignKeysCertificados, _indicesCertificados)
        val _existingCertificados: TableInfo = TableInfo.read(connection, "certificados")
        if (!_infoCertificados.equals(_existingCertificados)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |certificados(com.example.data.local.CertificateEntity).
              | Expected:
              |${_infoCertificados}
              | Found:
              |${_existingCertificados}
              """.trimMargin())
        }
        // sincronizacoes expects eight required columns, no indexes and no foreign keys.
        val _columnsSincronizacoes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSincronizacoes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSincronizacoes.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSincronizacoes.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSincronizacoes.put("sentCount", TableInfo.Column("sentCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSincronizacoes.put("receivedCount", TableInfo.Column("receivedCount", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // duplicatesDetected is a required integer alongside sentCount and receivedCount.
        _columnsSincronizacoes.put("duplicatesDetected",
            TableInfo.Column("duplicatesDetected", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSincronizacoes.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSincronizacoes.put("message", TableInfo.Column("message", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSincronizacoes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSincronizacoes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSincronizacoes: TableInfo = TableInfo("sincronizacoes", _columnsSincronizacoes,
            _foreignKeysSincronizacoes, _indicesSincronizacoes)
        val _existingSincronizacoes: TableInfo = TableInfo.read(connection, "sincronizacoes")
        if (!_infoSincronizacoes.equals(_existingSincronizacoes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sincronizacoes(com.example.data.local.SyncLogEntity).
              | Expected:
              |${_infoSincronizacoes}
              | Found:
              |${_existingSincronizacoes}
              """.trimMargin())
        }
        // logs_atividades expects seven required columns and no indexes.
        val _columnsLogsAtividades: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLogsAtividades.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLogsAtividades.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogsAtividades.put("actorEmail", TableInfo.Column("actorEmail", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLogsAtividades.put("actorRole", TableInfo.Column("actorRole", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLogsAtividades.put("action", TableInfo.Column("action", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLogsAtividades.put("details", TableInfo.Column("details", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLogsAtividades.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLogsAtividades: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLogsAtividades: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLogsAtividades: TableInfo = TableInfo("logs_atividades", _columnsLogsAtividades,
            _foreignKeysLogsAtividades, _indicesLogsAtividades)
        val _existingLogsAtividades: TableInfo = TableInfo.read(connection, "logs_atividades")
        if (!_infoLogsAtividades.equals(_existingLogsAtividades)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |logs_atividades(com.example.data.local.ActivityLogEntity).
              | Expected:
              |${_infoLogsAtividades}
              | Found:
              |${_existingLogsAtividades}
              """.trimMargin())
        }
        // exclusoes_pendentes expects six required columns and no indexes, so duplicate
        // studentCode or cpf values pass validation.
        val _columnsExclusoesPendentes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsExclusoesPendentes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsExclusoesPendentes.put("studentCode", TableInfo.Column("studentCode", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExclusoesPendentes.put("cpf", TableInfo.Column("cpf", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsExclusoesPendentes.put("studentName", TableInfo.Column("studentName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExclusoesPendentes.put("deletedBy", TableInfo.Column("deletedBy", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExclusoesPendentes.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysExclusoesPendentes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesExclusoesPendentes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoExclusoesPendentes: TableInfo = TableInfo("exclusoes_pendentes",
            _columnsExclusoesPendentes, _foreignKeysExclusoesPendentes, _indicesExclusoesPendentes)
        // This is the last table read; if it matches, every table has matched.
        val _existingExclusoesPendentes: TableInfo = TableInfo.read(connection, "exclusoes_pendentes")
        if (!_infoExclusoesPendentes.equals(_existingExclusoesPendentes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |exclusoes_pendentes(com.example.data.local.PendingDeletionEntity).
              | Expected:
              |${_infoExclusoesPendentes}
              | Found:
              |${_existingExclusoesPendentes}
              """.trimMargin())
        }
        // Reached only when all eleven comparisons succeed; a null message goes with a valid
        // result.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // Room keeps the returned delegate and calls its methods in the order its open and migrate
    // steps need.
    return _openDelegate
  }

  /**
   * Builds the tracker that records which tables change so that observers can be told after
   * writes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty because no table has an FTS shadow table to map back to a content table.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Empty because the schema has no views whose underlying tables would need tracking.
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // The tracked list is exactly the eleven entity tables; a table left out here would still
    // work, but observers would never hear about its changes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "usuarios",
        "configuracoes_curso", "modulos", "alunos", "questoes", "tentativas_provas", "carteirinhas",
        "certificados", "sincronizacoes", "logs_atividades", "exclusoes_pendentes")
  }

  /**
   * Deletes all rows from every listed table while keeping the tables and the identity hash,
   * unlike dropAllTables.
   */
  public override fun clearAllTables(): Unit {
    // false tells performClear that the schema has no foreign keys, which matches the empty
    // foreign-key sets in onValidateSchema; the table list must stay in step with the tracker's.
    super.performClear(false, "usuarios", "configuracoes_curso", "modulos", "alunos", "questoes",
        "tentativas_provas", "carteirinhas", "certificados", "sincronizacoes", "logs_atividades",
        "exclusoes_pendentes")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation asks for, so they can be
   * checked against the converters registered on the database.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each entry asks the DAO implementation's companion for its list; a DAO that needs none
    // contributes an empty list under its interface key.
    _typeConvertersMap.put(UserDao::class, UserDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CourseConfigDao::class, CourseConfigDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CourseModuleDao::class, CourseModuleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StudentDao::class, StudentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(QuestionDao::class, QuestionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ExamAttemptDao::class, ExamAttemptDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DigitalIdCardDao::class, DigitalIdCardDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CertificateDao::class, CertificateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncLogDao::class, SyncLogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ActivityLogDao::class, ActivityLogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PendingDeletionDao::class, PendingDeletionDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Always empty: this database declares no auto-migration spec classes.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Always returns an empty list, so moving between schema versions depends on migrations or
   * fallback behaviour configured elsewhere.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // A fresh mutable list each call; the autoMigrationSpecs argument is never read.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reading value creates UserDao_Impl on the first call and returns the same object on later
   * calls. The other accessors below follow this pattern.
   */
  public override fun userDao(): UserDao = _userDao.value

  public override fun courseConfigDao(): CourseConfigDao = _courseConfigDao.value

  public override fun courseModuleDao(): CourseModuleDao = _courseModuleDao.value

  public override fun studentDao(): StudentDao = _studentDao.value

  public override fun questionDao(): QuestionDao = _questionDao.value

  public override fun examAttemptDao(): ExamAttemptDao = _examAttemptDao.value

  public override fun digitalIdCardDao(): DigitalIdCardDao = _digitalIdCardDao.value

  public override fun certificateDao(): CertificateDao = _certificateDao.value

  public override fun syncLogDao(): SyncLogDao = _syncLogDao.value

  public override fun activityLogDao(): ActivityLogDao = _activityLogDao.value

  /**
   * Returns the single PendingDeletionDao for this database, creating it on first use like every
   * other accessor.
   */
  public override fun pendingDeletionDao(): PendingDeletionDao = _pendingDeletionDao.value
}
