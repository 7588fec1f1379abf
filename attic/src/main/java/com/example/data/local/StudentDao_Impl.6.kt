/*
 * Looks up a single student record in the alunos table and turns the matching row into a
 * StudentEntity, or into null when nothing matches. The public suspend query builds its SQL and
 * hands it to Room's performSuspending, which supplies a SQLiteConnection to a block. The private
 * reader prepares the statement on that connection, binds the lookup value, resolves every column
 * index by name, reads the first row field by field, and always closes the statement. No state is
 * shared between calls apart from the RoomDatabase passed into the constructor.
 */
package com.example.data.local

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Only compiler warnings are silenced here; the annotation has no effect on how queries run or on
 * what they return.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL")
/**
 * The RoomDatabase held in __db is the only dependency, and every query passes it to
 * performSuspending to obtain the connection it runs on.
 */
public class StudentDao_Impl(
  private val __db: RoomDatabase,
) : StudentDao {
  // Binds the code to the query's only argument and maps the first row to a StudentEntity,
  // or returns null when no row matches.
  private fun readStudentByCode(
    sql: String,
    code: String,
    connection: SQLiteConnection,
  ): StudentEntity? {
    // The prepared statement belongs to this method alone and must be released on every path,
    // which is why all later work sits inside the try whose finally closes it.
    val _stmt: SQLiteStatement = connection.prepare(sql)
    // SQLite bind positions start at 1, so this index addresses the first ? in the SQL; it stays
    // at 1 because only one value is bound.
    var _argIndex: Int = 1
    try {
      // The value is bound as text to the first placeholder, so the SQL passed in must contain at
      // least one ? for this bind to have a target.
      _stmt.bindText(_argIndex, code)
      // Indexes are looked up by column name rather than by position, so the order of columns that
      // SELECT * returns does not matter. getColumnIndexOrThrow throws when a name is absent from
      // the result set, and the finally block below still closes the statement in that case.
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
      val _columnIndexOfFailedAttemptsInCycle: Int =
          getColumnIndexOrThrow(_stmt, "failedAttemptsInCycle")
      val _columnIndexOfRequiresCourseRedo: Int = getColumnIndexOrThrow(_stmt, "requiresCourseRedo")
      val _columnIndexOfLastExamReleasedBy: Int = getColumnIndexOrThrow(_stmt, "lastExamReleasedBy")
      val _columnIndexOfLastExamReleasedAt: Int = getColumnIndexOrThrow(_stmt, "lastExamReleasedAt")
      val _columnIndexOfReleasedAttemptNumber: Int =
          getColumnIndexOrThrow(_stmt, "releasedAttemptNumber")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
      val _columnIndexOfPreviousStatusBeforeBlock: Int =
          getColumnIndexOrThrow(_stmt, "previousStatusBeforeBlock")
      val _columnIndexOfBlockedAt: Int = getColumnIndexOrThrow(_stmt, "blockedAt")
      val _columnIndexOfBlockedBy: Int = getColumnIndexOrThrow(_stmt, "blockedBy")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
      // Declared without a value so that each branch of the following if assigns it exactly once,
      // either a built entity or null.
      val _result: StudentEntity?
      if (_stmt.step()) {
        val _tmpId: Long
        // Non-null columns such as id and studentCode are read directly, with no isNull check
        // before the read.
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpStudentCode: String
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
        // Booleans are stored as integers and decoded as nonzero meaning true. For example, a
        // stored 1 gives true, 0 gives false, and 5 also gives true.
        _tmp = _stmt.getLong(_columnIndexOfLgpdAccepted).toInt()
        _tmpLgpdAccepted = _tmp != 0
        val _tmpLgpdAcceptedAt: Long
        // The LGPD timestamp and the three timestamps after it are non-nullable Longs, read
        // directly with no null check.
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
        // Each module's unlocked flag uses the same integer-to-Boolean rule as lgpdAccepted.
        // Modules 2 and 3 below repeat this exact pattern.
        _tmp_1 = _stmt.getLong(_columnIndexOfModule1Unlocked).toInt()
        _tmpModule1Unlocked = _tmp_1 != 0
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
        // examAuthorized and retakeAuthorized follow the nonzero-is-true rule. The exam window
        // timestamps between them are nullable.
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
        // Integer counters are read as 64-bit values and narrowed with toInt. The same applies to
        // failedAttemptsInCycle and releasedAttemptNumber.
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
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpIsBlocked: Boolean
        val _tmp_7: Int
        // isBlocked is decoded like the other flags. The block details that follow, the previous
        // status, the time and who blocked, are each nullable.
        _tmp_7 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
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
        // updatedAt and syncStatus are the last two columns and are both read as non-nullable.
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpSyncStatus: String
        _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
        // The arguments are positional, so their order must match the StudentEntity constructor
        // exactly. Adding a column means adding an index lookup, a read, and an argument in the
        // same position; otherwise values of the same type can silently land in the wrong field.
        _result =
            StudentEntity(_tmpId,_tmpStudentCode,_tmpPhotoPath,_tmpRemotePhotoUrl,_tmpFullName,_tmpCpf,_tmpEmail,_tmpPhone,_tmpBirthDate,_tmpInstitutionName,_tmpEcclesiasticalRole,_tmpCep,_tmpStreet,_tmpNumber,_tmpComplement,_tmpNeighborhood,_tmpCity,_tmpStateUf,_tmpUnlockPasswordHash,_tmpLgpdAccepted,_tmpLgpdAcceptedAt,_tmpEnrolledAt,_tmpActivatedAt,_tmpExpiresAt,_tmpResponsibleProfessor,_tmpModule1Unlocked,_tmpModule1StartedAt,_tmpModule1StudentCompletedAt,_tmpModule1CompletedAt,_tmpModule2Unlocked,_tmpModule2StartedAt,_tmpModule2StudentCompletedAt,_tmpModule2CompletedAt,_tmpModule3Unlocked,_tmpModule3StartedAt,_tmpModule3StudentCompletedAt,_tmpModule3CompletedAt,_tmpExamAuthorized,_tmpExamAuthorizedAt,_tmpExamWindowEndsAt,_tmpRetakeAuthorized,_tmpStudyCycle,_tmpFailedAttemptsInCycle,_tmpRequiresCourseRedo,_tmpLastExamReleasedBy,_tmpLastExamReleasedAt,_tmpReleasedAttemptNumber,_tmpStatus,_tmpIsBlocked,_tmpPreviousStatusBeforeBlock,_tmpBlockedAt,_tmpBlockedBy,_tmpUpdatedAt,_tmpSyncStatus)
      } else {
        // No matching row gives null rather than an exception, so callers must handle the absent
        // case themselves.
        _result = null
      }
      // Returning from inside try still runs the finally block, so the statement is closed before
      // the caller receives the result.
      return _result
    } finally {
      // This close runs on the normal return, on the null return, and when any column lookup or
      // read throws.
      _stmt.close()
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
      readStudentByCode(_sql, cpf, _connection)
    }
  }
}
