/*
 * Room implementation of StudentDao over the `alunos` table. Writes go through insert, update and
 * delete adapters built once in init; the insert and update adapters bind all fifty-four columns
 * of StudentEntity. Every read, one-shot or observed, prepares its SQL, binds its one argument if
 * it has one, and hands the statement to the single row reader in the companion, which resolves
 * each column by name, turns integer flags into Boolean and SQL NULL into Kotlin null for the
 * optional fields, and builds the entity by position. Single-row lookups take the first row of
 * that list.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-naming")
public class StudentDao_Impl(
  __db: RoomDatabase,
) : StudentDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfStudentEntity: EntityInsertAdapter<StudentEntity>

  private val __deleteAdapterOfStudentEntity: EntityDeleteOrUpdateAdapter<StudentEntity>

  private val __updateAdapterOfStudentEntity: EntityDeleteOrUpdateAdapter<StudentEntity>

  init {
    this.__db = __db
    // The insert adapter binds `nullif(?, 0)` for the id, so an entity whose id is 0 is stored
    // with NULL and SQLite assigns a fresh rowid, while any other id is inserted as given. OR
    // ABORT makes a clashing id fail the statement.
    this.__insertAdapterOfStudentEntity = object : EntityInsertAdapter<StudentEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `alunos` (`id`,`studentCode`,`photoPath`,`remotePhotoUrl`,`fullName`,`cpf`,`email`,`phone`,`birthDate`,`institutionName`,`ecclesiasticalRole`,`cep`,`street`,`number`,`complement`,`neighborhood`,`city`,`stateUf`,`unlockPasswordHash`,`lgpdAccepted`,`lgpdAcceptedAt`,`enrolledAt`,`activatedAt`,`expiresAt`,`responsibleProfessor`,`module1Unlocked`,`module1StartedAt`,`module1StudentCompletedAt`,`module1CompletedAt`,`module2Unlocked`,`module2StartedAt`,`module2StudentCompletedAt`,`module2CompletedAt`,`module3Unlocked`,`module3StartedAt`,`module3StudentCompletedAt`,`module3CompletedAt`,`examAuthorized`,`examAuthorizedAt`,`examWindowEndsAt`,`retakeAuthorized`,`studyCycle`,`failedAttemptsInCycle`,`requiresCourseRedo`,`lastExamReleasedBy`,`lastExamReleasedAt`,`releasedAttemptNumber`,`status`,`isBlocked`,`previousStatusBeforeBlock`,`blockedAt`,`blockedBy`,`updatedAt`,`syncStatus`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StudentEntity) {
        bindStudent(statement, entity)
      }
    }
    this.__deleteAdapterOfStudentEntity = object : EntityDeleteOrUpdateAdapter<StudentEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `alunos` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StudentEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    // The update matches rows by the entity's id, and the same id is bound into both the SET list
    // and the WHERE clause, so a row's id never changes. An id with no matching row updates
    // nothing.
    this.__updateAdapterOfStudentEntity = object : EntityDeleteOrUpdateAdapter<StudentEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `alunos` SET `id` = ?,`studentCode` = ?,`photoPath` = ?,`remotePhotoUrl` = ?,`fullName` = ?,`cpf` = ?,`email` = ?,`phone` = ?,`birthDate` = ?,`institutionName` = ?,`ecclesiasticalRole` = ?,`cep` = ?,`street` = ?,`number` = ?,`complement` = ?,`neighborhood` = ?,`city` = ?,`stateUf` = ?,`unlockPasswordHash` = ?,`lgpdAccepted` = ?,`lgpdAcceptedAt` = ?,`enrolledAt` = ?,`activatedAt` = ?,`expiresAt` = ?,`responsibleProfessor` = ?,`module1Unlocked` = ?,`module1StartedAt` = ?,`module1StudentCompletedAt` = ?,`module1CompletedAt` = ?,`module2Unlocked` = ?,`module2StartedAt` = ?,`module2StudentCompletedAt` = ?,`module2CompletedAt` = ?,`module3Unlocked` = ?,`module3StartedAt` = ?,`module3StudentCompletedAt` = ?,`module3CompletedAt` = ?,`examAuthorized` = ?,`examAuthorizedAt` = ?,`examWindowEndsAt` = ?,`retakeAuthorized` = ?,`studyCycle` = ?,`failedAttemptsInCycle` = ?,`requiresCourseRedo` = ?,`lastExamReleasedBy` = ?,`lastExamReleasedAt` = ?,`releasedAttemptNumber` = ?,`status` = ?,`isBlocked` = ?,`previousStatusBeforeBlock` = ?,`blockedAt` = ?,`blockedBy` = ?,`updatedAt` = ?,`syncStatus` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StudentEntity) {
        bindStudent(statement, entity)
        statement.bindLong(55, entity.id)
      }
    }
  }

  override suspend fun insert(student: StudentEntity): Long {
    // Runs as a writable connection inside a transaction. The block returns the new row's id, for
    // example the SQLite-assigned id when the entity was passed with id 0.
    val _result: Long = performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfStudentEntity.insertAndReturnId(_connection, student)
    }
    return _result
  }

  override suspend fun delete(student: StudentEntity) {
    // Deletes by primary key alone, so only the id of the passed entity matters. An unknown id
    // deletes nothing.
    performSuspending(__db, false, true) { _connection ->
      __deleteAdapterOfStudentEntity.handle(_connection, student)
    }
  }

  override suspend fun update(student: StudentEntity) {
    performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfStudentEntity.handle(_connection, student)
    }
  }

  override fun observeAll(): Flow<List<StudentEntity>> {
    val _sql: String = "SELECT * FROM alunos ORDER BY enrolledAt DESC"
    // The flow is tied to the `alunos` table, so the query runs again and a fresh list is emitted
    // each time that table is invalidated by a write.
    return createFlow(__db, false, arrayOf("alunos")) { _connection ->
      readStudents(_sql, _connection)
    }
  }

  /**
   * Returns a new list on every call, with one element per row. An empty table gives an empty
   * list, not null.
   */
  public override suspend fun getAll(): List<StudentEntity> {
    // The DESC order puts larger enrolledAt values first, so 200 comes before 100; rows with equal
    // enrolledAt come back in whatever order SQLite returns them.
    val _sql: String = "SELECT * FROM alunos ORDER BY enrolledAt DESC"
    // The two flags ask for a read-only connection and no transaction, which fits a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      readStudents(_sql, _connection)
    }
  }

  /**
   * Emits the student with the given id, or null when no such row exists. Because the flow watches
   * the whole `alunos` table, a change to any row makes it run again, so collectors may receive
   * the same entity more than once in a row.
   */
  public override fun observeById(id: Long): Flow<StudentEntity?> {
    // The id is supplied through a ? placeholder, not written into the SQL text. The string stays
    // constant and the value is bound separately on each run.
    val _sql: String = "SELECT * FROM alunos WHERE id = ?"
    return createFlow(__db, false, arrayOf("alunos")) { _connection ->
      readStudents(_sql, _connection) { it.bindLong(1, id) }.firstOrNull()
    }
  }

  /**
   * Returns the student whose id equals the argument, or null when no row has that id. The whole
   * read runs inside performSuspending, so the caller suspends until the row is mapped or the
   * lookup fails, and any exception from the lookups or reads goes back to the caller unchanged.
   */
  public override suspend fun getById(id: Long): StudentEntity? {
    // The single ? is the only placeholder, so exactly one bind is needed. LIMIT 1 caps the result
    // at one row.
    val _sql: String = "SELECT * FROM alunos WHERE id = ? LIMIT 1"
    // The two flags passed to performSuspending ask for a read-only connection with no surrounding
    // transaction.
    return performSuspending(__db, true, false) { _connection ->
      readStudents(_sql, _connection) { it.bindLong(1, id) }.firstOrNull()
    }
  }

  // Case-insensitive lookup by student code
  public override suspend fun getByCode(code: String): StudentEntity? {
    // UPPER is applied to both the stored code and the argument, so 'ab12' finds a row stored as
    // 'AB12'. SQLite's built-in UPPER folds only ASCII letters, so accented letters must match
    // exactly. Wrapping the column in a function stops a plain index on studentCode from serving
    // this comparison. When several codes differ only in case, LIMIT 1 without ORDER BY returns
    // any one of them.
    val _sql: String = "SELECT * FROM alunos WHERE UPPER(studentCode) = UPPER(?) LIMIT 1"
    // The code is bound as text at position 1 and reaches UPPER unchanged, with no trimming.
    return performSuspending(__db, true, false) { _connection ->
      readStudents(_sql, _connection) { it.bindText(1, code) }.firstOrNull()
    }
  }

  /**
   * Looks up one student by CPF. It suspends instead of blocking the caller, and it returns null
   * when no row has that CPF.
   */
  override suspend fun getByCpf(cpf: String): StudentEntity? {
    // The single ? is bound with the cpf argument by the reader, and LIMIT 1 caps the result at
    // one row even if several rows share a CPF.
    val _sql: String = "SELECT * FROM alunos WHERE cpf = ? LIMIT 1"
    // The two flags ask Room for a read-only connection with no transaction around the block. The
    // value the block returns becomes this method's result.
    return performSuspending(__db, true, false) { _connection ->
      readStudents(_sql, _connection) { it.bindText(1, cpf) }.firstOrNull()
    }
  }

  /**
   * Finds one student whose stored `cpf`, with formatting removed, equals `cpfDigits`. The
   * argument itself is bound as-is and never normalized, so callers must pass bare digits. For
   * example, a stored `123.456.789-09` matches the argument `12345678909`, but not the argument
   * `123.456.789-09`.
   */
  override suspend fun getByCpfDigits(cpfDigits: String): StudentEntity? {
    // The nested `REPLACE` calls remove `.`, then `-`, then spaces from each row's `cpf`
    // before comparing. For example, `123.456 789-09` becomes `12345678909`. Other characters,
    // such as `/`, are left in place and would stop a match. `LIMIT 1` returns a single row
    // when several normalize to the same digits; with no `ORDER BY`, which row is returned is
    // not defined by the query.
    val _sql: String =
        "SELECT * FROM alunos WHERE REPLACE(REPLACE(REPLACE(cpf, '.', ''), '-', ''), ' ', '') = ? LIMIT 1"
    // In Room's `performSuspending`, the two flags mark the work as read-only (`true`) and as
    // not wrapped in a transaction (`false`). That fits a single `SELECT`. The suspend call
    // lets Room run the query off the caller's thread and hand back the mapped row or null.
    return performSuspending(__db, true, false) { _connection ->
      readStudents(_sql, _connection) { it.bindText(1, cpfDigits) }.firstOrNull()
    }
  }

  /**
   * Suspends until the lookup finishes and returns null when no row matches. Because of the LIMIT,
   * at most one StudentEntity is returned even if several rows match.
   */
  public override suspend fun getByEmail(email: String): StudentEntity? {
    val _sql: String = "SELECT * FROM alunos WHERE LOWER(TRIM(email)) = LOWER(TRIM(?)) LIMIT 1"
    // In Room, the two flags mark the connection as read-only and ask for no transaction. That
    // fits a single SELECT; a write placed in this lambda would not be covered by these flags.
    return performSuspending(__db, true, false) { _connection ->
      readStudents(_sql, _connection) { it.bindText(1, email) }.firstOrNull()
    }
  }

  /**
   * Lists every student row whose syncStatus is anything other than SYNCED, delegating the row
   * reading to readStudents on a connection from performSuspending.
   */
  override suspend fun getPendingSync(): List<StudentEntity> {
    // Under SQL comparison rules a row whose syncStatus were NULL would not match !=, and the
    // comparison with 'SYNCED' is case-sensitive under SQLite's default collation, so 'synced'
    // would count as pending.
    val _sql: String = "SELECT * FROM alunos WHERE syncStatus != 'SYNCED'"
    // The two flags request a read-only connection outside a transaction; the block runs with that
    // connection, and its list becomes this suspend function's result.
    return performSuspending(__db, true, false) { _connection ->
      readStudents(_sql, _connection)
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps straight to a Long, an Int, a Boolean or a
     * String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    // Binds the fifty-four columns in table order at positions 1 to 54; nullable fields are
    // stored as SQL NULL and Booleans as 1 or 0.
    private fun bindStudent(statement: SQLiteStatement, entity: StudentEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.studentCode)
      if (entity.photoPath == null) statement.bindNull(3) else statement.bindText(3, entity.photoPath)
      if (entity.remotePhotoUrl == null) statement.bindNull(4) else statement.bindText(4, entity.remotePhotoUrl)
      statement.bindText(5, entity.fullName)
      statement.bindText(6, entity.cpf)
      statement.bindText(7, entity.email)
      statement.bindText(8, entity.phone)
      statement.bindText(9, entity.birthDate)
      statement.bindText(10, entity.institutionName)
      statement.bindText(11, entity.ecclesiasticalRole)
      statement.bindText(12, entity.cep)
      statement.bindText(13, entity.street)
      statement.bindText(14, entity.number)
      statement.bindText(15, entity.complement)
      statement.bindText(16, entity.neighborhood)
      statement.bindText(17, entity.city)
      statement.bindText(18, entity.stateUf)
      statement.bindText(19, entity.unlockPasswordHash)
      statement.bindLong(20, if (entity.lgpdAccepted) 1L else 0L)
      statement.bindLong(21, entity.lgpdAcceptedAt)
      statement.bindLong(22, entity.enrolledAt)
      statement.bindLong(23, entity.activatedAt)
      statement.bindLong(24, entity.expiresAt)
      statement.bindText(25, entity.responsibleProfessor)
      statement.bindLong(26, if (entity.module1Unlocked) 1L else 0L)
      if (entity.module1StartedAt == null) statement.bindNull(27) else statement.bindLong(27, entity.module1StartedAt)
      if (entity.module1StudentCompletedAt == null) statement.bindNull(28) else statement.bindLong(28, entity.module1StudentCompletedAt)
      if (entity.module1CompletedAt == null) statement.bindNull(29) else statement.bindLong(29, entity.module1CompletedAt)
      statement.bindLong(30, if (entity.module2Unlocked) 1L else 0L)
      if (entity.module2StartedAt == null) statement.bindNull(31) else statement.bindLong(31, entity.module2StartedAt)
      if (entity.module2StudentCompletedAt == null) statement.bindNull(32) else statement.bindLong(32, entity.module2StudentCompletedAt)
      if (entity.module2CompletedAt == null) statement.bindNull(33) else statement.bindLong(33, entity.module2CompletedAt)
      statement.bindLong(34, if (entity.module3Unlocked) 1L else 0L)
      if (entity.module3StartedAt == null) statement.bindNull(35) else statement.bindLong(35, entity.module3StartedAt)
      if (entity.module3StudentCompletedAt == null) statement.bindNull(36) else statement.bindLong(36, entity.module3StudentCompletedAt)
      if (entity.module3CompletedAt == null) statement.bindNull(37) else statement.bindLong(37, entity.module3CompletedAt)
      statement.bindLong(38, if (entity.examAuthorized) 1L else 0L)
      if (entity.examAuthorizedAt == null) statement.bindNull(39) else statement.bindLong(39, entity.examAuthorizedAt)
      if (entity.examWindowEndsAt == null) statement.bindNull(40) else statement.bindLong(40, entity.examWindowEndsAt)
      statement.bindLong(41, if (entity.retakeAuthorized) 1L else 0L)
      statement.bindLong(42, entity.studyCycle.toLong())
      statement.bindLong(43, entity.failedAttemptsInCycle.toLong())
      statement.bindLong(44, if (entity.requiresCourseRedo) 1L else 0L)
      if (entity.lastExamReleasedBy == null) statement.bindNull(45) else statement.bindText(45, entity.lastExamReleasedBy)
      if (entity.lastExamReleasedAt == null) statement.bindNull(46) else statement.bindLong(46, entity.lastExamReleasedAt)
      statement.bindLong(47, entity.releasedAttemptNumber.toLong())
      statement.bindText(48, entity.status)
      statement.bindLong(49, if (entity.isBlocked) 1L else 0L)
      if (entity.previousStatusBeforeBlock == null) statement.bindNull(50) else statement.bindText(50, entity.previousStatusBeforeBlock)
      if (entity.blockedAt == null) statement.bindNull(51) else statement.bindLong(51, entity.blockedAt)
      if (entity.blockedBy == null) statement.bindNull(52) else statement.bindText(52, entity.blockedBy)
      statement.bindLong(53, entity.updatedAt)
      statement.bindText(54, entity.syncStatus)
    }

    // Maps every row returned by a student query to a StudentEntity; _bind fills the query's
    // placeholders, if any, before the first step.
    private fun readStudents(
      _query: String,
      _connection: SQLiteConnection,
      _bind: (SQLiteStatement) -> Unit = {},
    ): List<StudentEntity> {
      // The statement belongs to this method alone: it is prepared here and closed in the
      // finally block below, so it is released whether mapping finishes, hits a missing
      // column or throws partway through the rows.
      val _stmt: SQLiteStatement = _connection.prepare(_query)
      try {
        _bind(_stmt)
        // Every index is resolved by name once, before the row loop, and is reused for all
        // rows. getColumnIndexOrThrow throws if a name is absent from the result, so the
        // query must select every column listed here. The query's column order does not
        // matter because each lookup is done by name.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStudentCode: Int = getColumnIndexOrThrow(_stmt, "studentCode")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfRemotePhotoUrl: Int = getColumnIndexOrThrow(_stmt, "remotePhotoUrl")
        val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
        val _columnIndexOfCpf: Int = getColumnIndexOrThrow(_stmt, "cpf")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfBirthDate: Int = getColumnIndexOrThrow(_stmt, "birthDate")
        val _columnIndexOfInstitutionName: Int = getColumnIndexOrThrow(_stmt, "institutionName")
        val _columnIndexOfEcclesiasticalRole: Int = getColumnIndexOrThrow(_stmt, "ecclesiasticalRole")
        val _columnIndexOfCep: Int = getColumnIndexOrThrow(_stmt, "cep")
        val _columnIndexOfStreet: Int = getColumnIndexOrThrow(_stmt, "street")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfComplement: Int = getColumnIndexOrThrow(_stmt, "complement")
        val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfStateUf: Int = getColumnIndexOrThrow(_stmt, "stateUf")
        val _columnIndexOfUnlockPasswordHash: Int = getColumnIndexOrThrow(_stmt, "unlockPasswordHash")
        val _columnIndexOfLgpdAccepted: Int = getColumnIndexOrThrow(_stmt, "lgpdAccepted")
        val _columnIndexOfLgpdAcceptedAt: Int = getColumnIndexOrThrow(_stmt, "lgpdAcceptedAt")
        val _columnIndexOfEnrolledAt: Int = getColumnIndexOrThrow(_stmt, "enrolledAt")
        val _columnIndexOfActivatedAt: Int = getColumnIndexOrThrow(_stmt, "activatedAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfResponsibleProfessor: Int = getColumnIndexOrThrow(_stmt, "responsibleProfessor")
        val _columnIndexOfModule1Unlocked: Int = getColumnIndexOrThrow(_stmt, "module1Unlocked")
        val _columnIndexOfModule1StartedAt: Int = getColumnIndexOrThrow(_stmt, "module1StartedAt")
        val _columnIndexOfModule1StudentCompletedAt: Int =
          getColumnIndexOrThrow(_stmt, "module1StudentCompletedAt")
        val _columnIndexOfModule1CompletedAt: Int = getColumnIndexOrThrow(_stmt, "module1CompletedAt")
        val _columnIndexOfModule2Unlocked: Int = getColumnIndexOrThrow(_stmt, "module2Unlocked")
        val _columnIndexOfModule2StartedAt: Int = getColumnIndexOrThrow(_stmt, "module2StartedAt")
        val _columnIndexOfModule2StudentCompletedAt: Int =
          getColumnIndexOrThrow(_stmt, "module2StudentCompletedAt")
        val _columnIndexOfModule2CompletedAt: Int = getColumnIndexOrThrow(_stmt, "module2CompletedAt")
        val _columnIndexOfModule3Unlocked: Int = getColumnIndexOrThrow(_stmt, "module3Unlocked")
        val _columnIndexOfModule3StartedAt: Int = getColumnIndexOrThrow(_stmt, "module3StartedAt")
        val _columnIndexOfModule3StudentCompletedAt: Int =
          getColumnIndexOrThrow(_stmt, "module3StudentCompletedAt")
        val _columnIndexOfModule3CompletedAt: Int = getColumnIndexOrThrow(_stmt, "module3CompletedAt")
        val _columnIndexOfExamAuthorized: Int = getColumnIndexOrThrow(_stmt, "examAuthorized")
        val _columnIndexOfExamAuthorizedAt: Int = getColumnIndexOrThrow(_stmt, "examAuthorizedAt")
        val _columnIndexOfExamWindowEndsAt: Int = getColumnIndexOrThrow(_stmt, "examWindowEndsAt")
        val _columnIndexOfRetakeAuthorized: Int = getColumnIndexOrThrow(_stmt, "retakeAuthorized")
        val _columnIndexOfStudyCycle: Int = getColumnIndexOrThrow(_stmt, "studyCycle")
        val _columnIndexOfFailedAttemptsInCycle: Int = getColumnIndexOrThrow(_stmt, "failedAttemptsInCycle")
        val _columnIndexOfRequiresCourseRedo: Int = getColumnIndexOrThrow(_stmt, "requiresCourseRedo")
        val _columnIndexOfLastExamReleasedBy: Int = getColumnIndexOrThrow(_stmt, "lastExamReleasedBy")
        val _columnIndexOfLastExamReleasedAt: Int = getColumnIndexOrThrow(_stmt, "lastExamReleasedAt")
        val _columnIndexOfReleasedAttemptNumber: Int = getColumnIndexOrThrow(_stmt, "releasedAttemptNumber")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfPreviousStatusBeforeBlock: Int =
          getColumnIndexOrThrow(_stmt, "previousStatusBeforeBlock")
        val _columnIndexOfBlockedAt: Int = getColumnIndexOrThrow(_stmt, "blockedAt")
        val _columnIndexOfBlockedBy: Int = getColumnIndexOrThrow(_stmt, "blockedBy")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        // Starts empty and grows one entry per row, so a query that matches nothing
        // returns an empty list and never null.
        val _result: MutableList<StudentEntity> = mutableListOf()
        // step() moves to the next row and returns false once the rows run out, which ends
        // the loop; each pass reads only the current row.
        while (_stmt.step()) {
          val _item: StudentEntity
          val _tmpId: Long
          // The id is read as a non-null Long with no isNull check, so every row is
          // expected to carry one.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStudentCode: String
          // Non-optional text columns are read with getText and no isNull check; the
          // schema is expected to hold a value in each of them for every row.
          _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpRemotePhotoUrl: String?
          if (_stmt.isNull(_columnIndexOfRemotePhotoUrl)) {
            _tmpRemotePhotoUrl = null
          } else {
            _tmpRemotePhotoUrl = _stmt.getText(_columnIndexOfRemotePhotoUrl)
          }
          val _tmpFullName: String
          _tmpFullName = _stmt.getText(_columnIndexOfFullName)
          val _tmpCpf: String
          _tmpCpf = _stmt.getText(_columnIndexOfCpf)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpBirthDate: String
          _tmpBirthDate = _stmt.getText(_columnIndexOfBirthDate)
          val _tmpInstitutionName: String
          _tmpInstitutionName = _stmt.getText(_columnIndexOfInstitutionName)
          val _tmpEcclesiasticalRole: String
          _tmpEcclesiasticalRole = _stmt.getText(_columnIndexOfEcclesiasticalRole)
          val _tmpCep: String
          _tmpCep = _stmt.getText(_columnIndexOfCep)
          val _tmpStreet: String
          _tmpStreet = _stmt.getText(_columnIndexOfStreet)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpComplement: String
          _tmpComplement = _stmt.getText(_columnIndexOfComplement)
          val _tmpNeighborhood: String
          _tmpNeighborhood = _stmt.getText(_columnIndexOfNeighborhood)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpStateUf: String
          _tmpStateUf = _stmt.getText(_columnIndexOfStateUf)
          val _tmpUnlockPasswordHash: String
          _tmpUnlockPasswordHash = _stmt.getText(_columnIndexOfUnlockPasswordHash)
          val _tmpLgpdAccepted: Boolean
          val _tmp: Int
          // Booleans are stored as integers and any nonzero value counts as true: a
          // stored 1 gives true, 0 gives false and 2 also gives true.
          _tmp = _stmt.getLong(_columnIndexOfLgpdAccepted).toInt()
          _tmpLgpdAccepted = _tmp != 0
          val _tmpLgpdAcceptedAt: Long
          // These four timestamps are read as plain Long with no null check, unlike the
          // module and exam times further down, so each row is expected to hold a number
          // in all of them.
          _tmpLgpdAcceptedAt = _stmt.getLong(_columnIndexOfLgpdAcceptedAt)
          val _tmpEnrolledAt: Long
          _tmpEnrolledAt = _stmt.getLong(_columnIndexOfEnrolledAt)
          val _tmpActivatedAt: Long
          _tmpActivatedAt = _stmt.getLong(_columnIndexOfActivatedAt)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpResponsibleProfessor: String
          // responsibleProfessor is read as required text, just like the other
          // non-optional strings.
          _tmpResponsibleProfessor = _stmt.getText(_columnIndexOfResponsibleProfessor)
          val _tmpModule1Unlocked: Boolean
          val _tmp_1: Int
          // Each module follows the same layout: an integer flag turned into Boolean,
          // then three nullable Long times that stay null until set.
          _tmp_1 = _stmt.getLong(_columnIndexOfModule1Unlocked).toInt()
          _tmpModule1Unlocked = _tmp_1 != 0
          // The module start time is nullable, so a row whose module has not started yet
          // maps to null rather than 0.
          val _tmpModule1StartedAt: Long?
          if (_stmt.isNull(_columnIndexOfModule1StartedAt)) {
            _tmpModule1StartedAt = null
          } else {
            _tmpModule1StartedAt = _stmt.getLong(_columnIndexOfModule1StartedAt)
          }
          val _tmpModule1StudentCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfModule1StudentCompletedAt)) {
            _tmpModule1StudentCompletedAt = null
          } else {
            _tmpModule1StudentCompletedAt = _stmt.getLong(_columnIndexOfModule1StudentCompletedAt)
          }
          val _tmpModule1CompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfModule1CompletedAt)) {
            _tmpModule1CompletedAt = null
          } else {
            _tmpModule1CompletedAt = _stmt.getLong(_columnIndexOfModule1CompletedAt)
          }
          val _tmpModule2Unlocked: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfModule2Unlocked).toInt()
          _tmpModule2Unlocked = _tmp_2 != 0
          val _tmpModule2StartedAt: Long?
          if (_stmt.isNull(_columnIndexOfModule2StartedAt)) {
            _tmpModule2StartedAt = null
          } else {
            _tmpModule2StartedAt = _stmt.getLong(_columnIndexOfModule2StartedAt)
          }
          val _tmpModule2StudentCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfModule2StudentCompletedAt)) {
            _tmpModule2StudentCompletedAt = null
          } else {
            _tmpModule2StudentCompletedAt = _stmt.getLong(_columnIndexOfModule2StudentCompletedAt)
          }
          val _tmpModule2CompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfModule2CompletedAt)) {
            _tmpModule2CompletedAt = null
          } else {
            _tmpModule2CompletedAt = _stmt.getLong(_columnIndexOfModule2CompletedAt)
          }
          val _tmpModule3Unlocked: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfModule3Unlocked).toInt()
          _tmpModule3Unlocked = _tmp_3 != 0
          // Module 3 repeats the null-checked pattern of modules 1 and 2; a NULL in any
          // of its three time columns becomes null in the entity.
          val _tmpModule3StartedAt: Long?
          if (_stmt.isNull(_columnIndexOfModule3StartedAt)) {
            _tmpModule3StartedAt = null
          } else {
            _tmpModule3StartedAt = _stmt.getLong(_columnIndexOfModule3StartedAt)
          }
          val _tmpModule3StudentCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfModule3StudentCompletedAt)) {
            _tmpModule3StudentCompletedAt = null
          } else {
            _tmpModule3StudentCompletedAt = _stmt.getLong(_columnIndexOfModule3StudentCompletedAt)
          }
          val _tmpModule3CompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfModule3CompletedAt)) {
            _tmpModule3CompletedAt = null
          } else {
            _tmpModule3CompletedAt = _stmt.getLong(_columnIndexOfModule3CompletedAt)
          }
          val _tmpExamAuthorized: Boolean
          val _tmp_4: Int
          // The exam authorisation flag uses the same nonzero-is-true rule, while its
          // two related times just below are nullable and checked separately.
          _tmp_4 = _stmt.getLong(_columnIndexOfExamAuthorized).toInt()
          _tmpExamAuthorized = _tmp_4 != 0
          val _tmpExamAuthorizedAt: Long?
          if (_stmt.isNull(_columnIndexOfExamAuthorizedAt)) {
            _tmpExamAuthorizedAt = null
          } else {
            _tmpExamAuthorizedAt = _stmt.getLong(_columnIndexOfExamAuthorizedAt)
          }
          val _tmpExamWindowEndsAt: Long?
          if (_stmt.isNull(_columnIndexOfExamWindowEndsAt)) {
            _tmpExamWindowEndsAt = null
          } else {
            _tmpExamWindowEndsAt = _stmt.getLong(_columnIndexOfExamWindowEndsAt)
          }
          val _tmpRetakeAuthorized: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfRetakeAuthorized).toInt()
          _tmpRetakeAuthorized = _tmp_5 != 0
          val _tmpStudyCycle: Int
          // studyCycle and failedAttemptsInCycle are read as Long and narrowed with
          // toInt, which keeps the low 32 bits; an ordinary small value such as 3 comes
          // through as 3.
          _tmpStudyCycle = _stmt.getLong(_columnIndexOfStudyCycle).toInt()
          val _tmpFailedAttemptsInCycle: Int
          _tmpFailedAttemptsInCycle = _stmt.getLong(_columnIndexOfFailedAttemptsInCycle).toInt()
          val _tmpRequiresCourseRedo: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfRequiresCourseRedo).toInt()
          _tmpRequiresCourseRedo = _tmp_6 != 0
          // Both the "released by" text and the "released at" time of the last exam
          // release are optional and get their own isNull checks, so either can be null
          // independently of the other.
          val _tmpLastExamReleasedBy: String?
          if (_stmt.isNull(_columnIndexOfLastExamReleasedBy)) {
            _tmpLastExamReleasedBy = null
          } else {
            _tmpLastExamReleasedBy = _stmt.getText(_columnIndexOfLastExamReleasedBy)
          }
          val _tmpLastExamReleasedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastExamReleasedAt)) {
            _tmpLastExamReleasedAt = null
          } else {
            _tmpLastExamReleasedAt = _stmt.getLong(_columnIndexOfLastExamReleasedAt)
          }
          val _tmpReleasedAttemptNumber: Int
          // releasedAttemptNumber is required: it is read with no null check and
          // narrowed to Int in the same way as the cycle counters.
          _tmpReleasedAttemptNumber = _stmt.getLong(_columnIndexOfReleasedAttemptNumber).toInt()
          val _tmpStatus: String
          // status is required text, while previousStatusBeforeBlock below is optional,
          // so a row that has never been blocked can leave it NULL.
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpIsBlocked: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          // isBlocked follows the nonzero-is-true rule; the block time and blocked-by
          // text after it are nullable and are read independently of this flag.
          _tmpIsBlocked = _tmp_7 != 0
          val _tmpPreviousStatusBeforeBlock: String?
          if (_stmt.isNull(_columnIndexOfPreviousStatusBeforeBlock)) {
            _tmpPreviousStatusBeforeBlock = null
          } else {
            _tmpPreviousStatusBeforeBlock = _stmt.getText(_columnIndexOfPreviousStatusBeforeBlock)
          }
          val _tmpBlockedAt: Long?
          if (_stmt.isNull(_columnIndexOfBlockedAt)) {
            _tmpBlockedAt = null
          } else {
            _tmpBlockedAt = _stmt.getLong(_columnIndexOfBlockedAt)
          }
          val _tmpBlockedBy: String?
          if (_stmt.isNull(_columnIndexOfBlockedBy)) {
            _tmpBlockedBy = null
          } else {
            _tmpBlockedBy = _stmt.getText(_columnIndexOfBlockedBy)
          }
          val _tmpUpdatedAt: Long
          // updatedAt and syncStatus are required and close out the row, matching the
          // last two parameters passed to the constructor.
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          // Arguments are positional, so their order must match StudentEntity's
          // constructor exactly. Swapping two neighbours of the same type, such as
          // street and number, would still compile but would store each value in the
          // wrong field. Adding a column means changing the index lookup, the read and
          // this call together.
          _item =
            StudentEntity(_tmpId,_tmpStudentCode,_tmpPhotoPath,_tmpRemotePhotoUrl,_tmpFullName,_tmpCpf,_tmpEmail,_tmpPhone,_tmpBirthDate,_tmpInstitutionName,_tmpEcclesiasticalRole,_tmpCep,_tmpStreet,_tmpNumber,_tmpComplement,_tmpNeighborhood,_tmpCity,_tmpStateUf,_tmpUnlockPasswordHash,_tmpLgpdAccepted,_tmpLgpdAcceptedAt,_tmpEnrolledAt,_tmpActivatedAt,_tmpExpiresAt,_tmpResponsibleProfessor,_tmpModule1Unlocked,_tmpModule1StartedAt,_tmpModule1StudentCompletedAt,_tmpModule1CompletedAt,_tmpModule2Unlocked,_tmpModule2StartedAt,_tmpModule2StudentCompletedAt,_tmpModule2CompletedAt,_tmpModule3Unlocked,_tmpModule3StartedAt,_tmpModule3StudentCompletedAt,_tmpModule3CompletedAt,_tmpExamAuthorized,_tmpExamAuthorizedAt,_tmpExamWindowEndsAt,_tmpRetakeAuthorized,_tmpStudyCycle,_tmpFailedAttemptsInCycle,_tmpRequiresCourseRedo,_tmpLastExamReleasedBy,_tmpLastExamReleasedAt,_tmpReleasedAttemptNumber,_tmpStatus,_tmpIsBlocked,_tmpPreviousStatusBeforeBlock,_tmpBlockedAt,_tmpBlockedBy,_tmpUpdatedAt,_tmpSyncStatus)
          // Each entity is appended in the order the rows come back, so the list keeps
          // whatever ordering the query's SQL sets.
          _result.add(_item)
        }
        // Returning from inside try still runs the finally block first, so the statement
        // is closed before the list reaches the caller.
        return _result
      } finally {
        // Closes only the statement; the connection was passed in and stays open for the
        // caller to keep using or release.
        _stmt.close()
      }
    }
  }
}
