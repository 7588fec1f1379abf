/*
 * Looks up one row of the alunos table and maps it into a StudentEntity, either by numeric id or
 * by a student code compared with ASCII letter case ignored. Both methods take the same path: get
 * a connection from performSuspending through the RoomDatabase in __db, prepare the SQL, bind the
 * single parameter, find each column's position by name, step once, copy every column into a typed
 * local, and then call the entity constructor. The only state shared between calls is __db. Each
 * call prepares and closes its own statement. A missing row gives null, while a column the result
 * lacks throws before any row is read.
 */
package com.example.data.local

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * Implements StudentDao over the RoomDatabase passed to the constructor. The class holds no field
 * besides __db and keeps no statement open between calls, so every query below starts from a fresh
 * prepared statement and leaves nothing behind when it returns.
 */
@Suppress("UNCHECKED_CAST", "RedundantVisibilityModifier")
public class StudentDao_Impl(
  private val `__db`: RoomDatabase,
) : StudentDao {
  /**
   * Returns the student whose id equals the argument, or null when no row has that id. The whole
   * read runs inside performSuspending, so the caller suspends until the row is mapped or the
   * lookup fails, and any exception from the lookups or reads goes back to the caller unchanged.
   */
  public override suspend fun getById(id: Long): StudentEntity? {
    // The single ? is the only placeholder, so exactly one bind is needed. LIMIT 1 caps the result
    // at one row, which matches the single step() call below that reads at most one row.
    val _sql: String = "SELECT * FROM alunos WHERE id = ? LIMIT 1"
    // The two flags passed to performSuspending ask for a read-only connection with no surrounding
    // transaction. The statement is prepared from the connection handed to this block and is used
    // only inside it.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Binding, column lookup and row mapping all sit inside this try, so the finally closes the
      // statement whichever of those steps throws.
      try {
        // SQLite parameter positions start at 1, so the first and only ? is bound at index 1. For
        // example, getById(42) runs the query as if it were written id = 42.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Each position is looked up by name instead of assumed from the SELECT * order, so adding
        // or reordering table columns does not shift the reads below. A name the result lacks
        // makes the lookup throw before step() runs, and the finally still closes the statement.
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
        // The module columns come in groups of four for modules 1 to 3: an unlocked flag read as a
        // Boolean, then three timestamps that are each read as a nullable Long.
        val _columnIndexOfModule1Unlocked: Int = getColumnIndexOrThrow(_stmt, "module1Unlocked")
        val _columnIndexOfModule1StartedAt: Int = getColumnIndexOrThrow(_stmt, "module1StartedAt")
        val _columnIndexOfModule1StudentCompletedAt: Int = getColumnIndexOrThrow(_stmt, "module1StudentCompletedAt")
        val _columnIndexOfModule1CompletedAt: Int = getColumnIndexOrThrow(_stmt, "module1CompletedAt")
        val _columnIndexOfModule2Unlocked: Int = getColumnIndexOrThrow(_stmt, "module2Unlocked")
        val _columnIndexOfModule2StartedAt: Int = getColumnIndexOrThrow(_stmt, "module2StartedAt")
        val _columnIndexOfModule2StudentCompletedAt: Int = getColumnIndexOrThrow(_stmt, "module2StudentCompletedAt")
        val _columnIndexOfModule2CompletedAt: Int = getColumnIndexOrThrow(_stmt, "module2CompletedAt")
        val _columnIndexOfModule3Unlocked: Int = getColumnIndexOrThrow(_stmt, "module3Unlocked")
        val _columnIndexOfModule3StartedAt: Int = getColumnIndexOrThrow(_stmt, "module3StartedAt")
        val _columnIndexOfModule3StudentCompletedAt: Int = getColumnIndexOrThrow(_stmt, "module3StudentCompletedAt")
        val _columnIndexOfModule3CompletedAt: Int = getColumnIndexOrThrow(_stmt, "module3CompletedAt")
        // The exam columns mix one non-null flag with two nullable timestamps. The retake flag
        // that follows is also a non-null Boolean.
        val _columnIndexOfExamAuthorized: Int = getColumnIndexOrThrow(_stmt, "examAuthorized")
        val _columnIndexOfExamAuthorizedAt: Int = getColumnIndexOrThrow(_stmt, "examAuthorizedAt")
        val _columnIndexOfExamWindowEndsAt: Int = getColumnIndexOrThrow(_stmt, "examWindowEndsAt")
        val _columnIndexOfRetakeAuthorized: Int = getColumnIndexOrThrow(_stmt, "retakeAuthorized")
        // studyCycle, failedAttemptsInCycle and releasedAttemptNumber are counters stored as
        // integers and narrowed to Int when read.
        val _columnIndexOfStudyCycle: Int = getColumnIndexOrThrow(_stmt, "studyCycle")
        val _columnIndexOfFailedAttemptsInCycle: Int = getColumnIndexOrThrow(_stmt, "failedAttemptsInCycle")
        val _columnIndexOfRequiresCourseRedo: Int = getColumnIndexOrThrow(_stmt, "requiresCourseRedo")
        val _columnIndexOfLastExamReleasedBy: Int = getColumnIndexOrThrow(_stmt, "lastExamReleasedBy")
        val _columnIndexOfLastExamReleasedAt: Int = getColumnIndexOrThrow(_stmt, "lastExamReleasedAt")
        val _columnIndexOfReleasedAttemptNumber: Int = getColumnIndexOrThrow(_stmt, "releasedAttemptNumber")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfPreviousStatusBeforeBlock: Int = getColumnIndexOrThrow(_stmt, "previousStatusBeforeBlock")
        val _columnIndexOfBlockedAt: Int = getColumnIndexOrThrow(_stmt, "blockedAt")
        val _columnIndexOfBlockedBy: Int = getColumnIndexOrThrow(_stmt, "blockedBy")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        // _result is a val assigned on both branches of the step() test below. step() moves to the
        // first matching row and returns false when nothing matched, and that false branch is the
        // only way this method yields null.
        val _result: StudentEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          // The row matched only because its id equals the bound value, so id cannot be NULL here
          // and is read directly as a Long.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStudentCode: String
          // Columns whose entity field is non-nullable are read with no isNull check. Each of them
          // is expected to hold a value in every row this query can return.
          _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
          // Nullable text columns are tested with isNull before reading, so an SQL NULL reaches
          // the entity as Kotlin null. For example, a row with no photoPath gives photoPath =
          // null, not some text value.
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
          // Booleans are stored as integers. The column is read as a Long, narrowed to Int, and
          // any nonzero value counts as true, so 1 gives true, 0 gives false and a stored 2 also
          // gives true.
          val _tmpLgpdAccepted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLgpdAccepted).toInt()
          _tmpLgpdAccepted = _tmp != 0
          // Unlike the module, exam and block timestamps, the acceptance, enrolment, activation
          // and expiry times are non-nullable Longs read with no isNull guard. A NULL stored in
          // one of these columns therefore never becomes null in the entity.
          val _tmpLgpdAcceptedAt: Long
          _tmpLgpdAcceptedAt = _stmt.getLong(_columnIndexOfLgpdAcceptedAt)
          val _tmpEnrolledAt: Long
          _tmpEnrolledAt = _stmt.getLong(_columnIndexOfEnrolledAt)
          val _tmpActivatedAt: Long
          _tmpActivatedAt = _stmt.getLong(_columnIndexOfActivatedAt)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpResponsibleProfessor: String
          _tmpResponsibleProfessor = _stmt.getText(_columnIndexOfResponsibleProfessor)
          val _tmpModule1Unlocked: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfModule1Unlocked).toInt()
          _tmpModule1Unlocked = _tmp_1 != 0
          // Timestamps that may be unset use the isNull guard. This keeps an unset value (null)
          // apart from a stored 0, which the integer getter would otherwise make look like a real
          // time.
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
          _tmp_4 = _stmt.getLong(_columnIndexOfExamAuthorized).toInt()
          _tmpExamAuthorized = _tmp_4 != 0
          val _tmpExamAuthorizedAt: Long?
          if (_stmt.isNull(_columnIndexOfExamAuthorizedAt)) {
            _tmpExamAuthorizedAt = null
          } else {
            _tmpExamAuthorizedAt = _stmt.getLong(_columnIndexOfExamAuthorizedAt)
          }
          // The end of the exam window may be absent. When it is, the entity gets null here, with
          // no default filled in from examAuthorizedAt or any other column.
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
          // toInt keeps only the low 32 bits of the stored Long, so a value beyond the Int range
          // wraps. For example, 2147483648 becomes -2147483648.
          val _tmpStudyCycle: Int
          _tmpStudyCycle = _stmt.getLong(_columnIndexOfStudyCycle).toInt()
          val _tmpFailedAttemptsInCycle: Int
          _tmpFailedAttemptsInCycle = _stmt.getLong(_columnIndexOfFailedAttemptsInCycle).toInt()
          val _tmpRequiresCourseRedo: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfRequiresCourseRedo).toInt()
          _tmpRequiresCourseRedo = _tmp_6 != 0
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
          _tmpReleasedAttemptNumber = _stmt.getLong(_columnIndexOfReleasedAttemptNumber).toInt()
          // status is copied as raw text with no parsing or checking against known values, so any
          // string in the column passes through unchanged.
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpIsBlocked: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp_7 != 0
          // The block details are read on their own and are not tied to isBlocked. Nothing here
          // checks that blockedAt, blockedBy or previousStatusBeforeBlock are set only when
          // isBlocked is true, so the entity gets whatever combination the row holds.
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
          // updatedAt is a required Long. syncStatus, like status, is handed over as the stored
          // text without interpretation.
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          // All 54 values are passed by position, so their order must match the StudentEntity
          // constructor parameter by parameter. Many neighbouring parameters share a type, such as
          // street, number and complement, which are all String. An order mismatch among
          // same-typed parameters would compile and silently swap fields.
          _result = StudentEntity(_tmpId,_tmpStudentCode,_tmpPhotoPath,_tmpRemotePhotoUrl,_tmpFullName,_tmpCpf,_tmpEmail,_tmpPhone,_tmpBirthDate,_tmpInstitutionName,_tmpEcclesiasticalRole,_tmpCep,_tmpStreet,_tmpNumber,_tmpComplement,_tmpNeighborhood,_tmpCity,_tmpStateUf,_tmpUnlockPasswordHash,_tmpLgpdAccepted,_tmpLgpdAcceptedAt,_tmpEnrolledAt,_tmpActivatedAt,_tmpExpiresAt,_tmpResponsibleProfessor,_tmpModule1Unlocked,_tmpModule1StartedAt,_tmpModule1StudentCompletedAt,_tmpModule1CompletedAt,_tmpModule2Unlocked,_tmpModule2StartedAt,_tmpModule2StudentCompletedAt,_tmpModule2CompletedAt,_tmpModule3Unlocked,_tmpModule3StartedAt,_tmpModule3StudentCompletedAt,_tmpModule3CompletedAt,_tmpExamAuthorized,_tmpExamAuthorizedAt,_tmpExamWindowEndsAt,_tmpRetakeAuthorized,_tmpStudyCycle,_tmpFailedAttemptsInCycle,_tmpRequiresCourseRedo,_tmpLastExamReleasedBy,_tmpLastExamReleasedAt,_tmpReleasedAttemptNumber,_tmpStatus,_tmpIsBlocked,_tmpPreviousStatusBeforeBlock,_tmpBlockedAt,_tmpBlockedBy,_tmpUpdatedAt,_tmpSyncStatus)
        } else {
          // Reached only when step() found no row. The column lookups above have still run and
          // validated the result's shape.
          _result = null
        }
        // The try block's last expression becomes the lambda's value, which performSuspending then
        // returns as the method's result.
        _result
      } finally {
        // Closing in finally runs whether mapping finished, returned null or threw, so no prepared
        // statement is left open on the connection.
        _stmt.close()
      }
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
    // Uses the same read-only, non-transactional flags as getById. The two lookups differ only in
    // the SQL text and the type of the bound value.
    return performSuspending(__db, true, false) sqlLambda@ { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      // The code is bound as text at position 1 and reaches UPPER unchanged, with no trimming. A
      // code with a trailing space does not match the same code stored without one, and an empty
      // string matches only an empty stored code.
      _stmt.bindText(_argIndex, code)
      // The try covers the column lookups and row mapping, and its finally closes the statement on
      // every exit from them.
      try {
        // Positions are resolved again on every call because each call prepares its own statement.
        // As in getById, a column the result lacks throws here before any row is read.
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
        val _columnIndexOfModule1StudentCompletedAt: Int = getColumnIndexOrThrow(_stmt, "module1StudentCompletedAt")
        val _columnIndexOfModule1CompletedAt: Int = getColumnIndexOrThrow(_stmt, "module1CompletedAt")
        val _columnIndexOfModule2Unlocked: Int = getColumnIndexOrThrow(_stmt, "module2Unlocked")
        val _columnIndexOfModule2StartedAt: Int = getColumnIndexOrThrow(_stmt, "module2StartedAt")
        val _columnIndexOfModule2StudentCompletedAt: Int = getColumnIndexOrThrow(_stmt, "module2StudentCompletedAt")
        val _columnIndexOfModule2CompletedAt: Int = getColumnIndexOrThrow(_stmt, "module2CompletedAt")
        val _columnIndexOfModule3Unlocked: Int = getColumnIndexOrThrow(_stmt, "module3Unlocked")
        val _columnIndexOfModule3StartedAt: Int = getColumnIndexOrThrow(_stmt, "module3StartedAt")
        val _columnIndexOfModule3StudentCompletedAt: Int = getColumnIndexOrThrow(_stmt, "module3StudentCompletedAt")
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
        val _columnIndexOfPreviousStatusBeforeBlock: Int = getColumnIndexOrThrow(_stmt, "previousStatusBeforeBlock")
        val _columnIndexOfBlockedAt: Int = getColumnIndexOrThrow(_stmt, "blockedAt")
        val _columnIndexOfBlockedBy: Int = getColumnIndexOrThrow(_stmt, "blockedBy")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        // As in getById, _result is assigned on both branches. The single step() reads the one row
        // LIMIT 1 allows, or reports that no code matched.
        val _result: StudentEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          // Here the filter is on studentCode, not id, so id is read as a plain Long without the
          // guarantee that comes from matching on it.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStudentCode: String
          // studentCode is returned as stored, in its original letter case, not in the upper-cased
          // form used only for matching.
          _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
          // Both photo fields may be absent independently of each other. Each one gets its own
          // isNull test and becomes null on its own.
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
          // The consent flag follows the integer-to-Boolean rule: any nonzero stored value reads
          // as true. Its timestamp just below is still read as a required Long whatever the flag
          // holds.
          val _tmpLgpdAccepted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLgpdAccepted).toInt()
          _tmpLgpdAccepted = _tmp != 0
          val _tmpLgpdAcceptedAt: Long
          _tmpLgpdAcceptedAt = _stmt.getLong(_columnIndexOfLgpdAcceptedAt)
          val _tmpEnrolledAt: Long
          _tmpEnrolledAt = _stmt.getLong(_columnIndexOfEnrolledAt)
          val _tmpActivatedAt: Long
          _tmpActivatedAt = _stmt.getLong(_columnIndexOfActivatedAt)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpResponsibleProfessor: String
          _tmpResponsibleProfessor = _stmt.getText(_columnIndexOfResponsibleProfessor)
          val _tmpModule1Unlocked: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfModule1Unlocked).toInt()
          _tmpModule1Unlocked = _tmp_1 != 0
          // Each module's three timestamps are guarded one by one, so a module can be started but
          // not completed, with only the later fields left null.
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
          // The exam authorization flag and its timestamp are read separately. A true flag with a
          // null authorization time is passed through as the row holds it.
          val _tmpExamAuthorized: Boolean
          val _tmp_4: Int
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
          // The cycle counters are narrowed with toInt just like in getById, so out-of-range
          // stored values wrap in the same way.
          val _tmpStudyCycle: Int
          _tmpStudyCycle = _stmt.getLong(_columnIndexOfStudyCycle).toInt()
          val _tmpFailedAttemptsInCycle: Int
          _tmpFailedAttemptsInCycle = _stmt.getLong(_columnIndexOfFailedAttemptsInCycle).toInt()
          val _tmpRequiresCourseRedo: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfRequiresCourseRedo).toInt()
          _tmpRequiresCourseRedo = _tmp_6 != 0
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
          _tmpReleasedAttemptNumber = _stmt.getLong(_columnIndexOfReleasedAttemptNumber).toInt()
          // status text is passed through unvalidated, exactly as the row holds it, including any
          // value other code does not expect.
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpIsBlocked: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp_7 != 0
          // The block fields are read independently of isBlocked here too, so the entity gets
          // whatever combination of flag, previous status, time and actor the row contains.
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
          // updatedAt and syncStatus close the row. Both are non-null and read without an isNull
          // check.
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          // The arguments follow the same positional order as the constructor call in getById, so
          // any change to StudentEntity's parameter order must be made in both places.
          _result = StudentEntity(_tmpId,_tmpStudentCode,_tmpPhotoPath,_tmpRemotePhotoUrl,_tmpFullName,_tmpCpf,_tmpEmail,_tmpPhone,_tmpBirthDate,_tmpInstitutionName,_tmpEcclesiasticalRole,_tmpCep,_tmpStreet,_tmpNumber,_tmpComplement,_tmpNeighborhood,_tmpCity,_tmpStateUf,_tmpUnlockPasswordHash,_tmpLgpdAccepted,_tmpLgpdAcceptedAt,_tmpEnrolledAt,_tmpActivatedAt,_tmpExpiresAt,_tmpResponsibleProfessor,_tmpModule1Unlocked,_tmpModule1StartedAt,_tmpModule1StudentCompletedAt,_tmpModule1CompletedAt,_tmpModule2Unlocked,_tmpModule2StartedAt,_tmpModule2StudentCompletedAt,_tmpModule2CompletedAt,_tmpModule3Unlocked,_tmpModule3StartedAt,_tmpModule3StudentCompletedAt,_tmpModule3CompletedAt,_tmpExamAuthorized,_tmpExamAuthorizedAt,_tmpExamWindowEndsAt,_tmpRetakeAuthorized,_tmpStudyCycle,_tmpFailedAttemptsInCycle,_tmpRequiresCourseRedo,_tmpLastExamReleasedBy,_tmpLastExamReleasedAt,_tmpReleasedAttemptNumber,_tmpStatus,_tmpIsBlocked,_tmpPreviousStatusBeforeBlock,_tmpBlockedAt,_tmpBlockedBy,_tmpUpdatedAt,_tmpSyncStatus)
        } else {
          // Reached when no stored code equals the argument after both sides are upper-cased.
          _result = null
        }
        // This expression is the value of the labelled lambda, which performSuspending returns as
        // getByCode's result.
        _result
      } finally {
        // Releases the statement on every exit from the try, including when a column lookup
        // throws.
        _stmt.close()
      }
    }
  }
}
