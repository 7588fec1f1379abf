/*
 * Reads one student record from the alunos table by its id and turns that row into a
 * StudentEntity. getById hands the SQL text and the id to Room's performSuspending, which lends a
 * database connection to the block it is given. The row-reading helper takes that connection and
 * runs the query in fixed steps: prepare the statement, bind the id, find every column by name,
 * step to at most one row, convert each column to its Kotlin type, then close. The only state the
 * class keeps is the RoomDatabase passed to its constructor. Each statement is opened and closed
 * within a single call, so nothing carries over from one call to the next.
 */
package com.example.data.local

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Silences warnings about unchecked casts and about local variable names that start with an
 * underscore, which every local below uses.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class StudentDao_Impl(
  private val db: RoomDatabase,
) : StudentDao {
  /**
   * Returns whatever observeByIdLambda builds from the connection. The nullable result type leaves
   * room for an id that matches no row.
   */
  public override suspend fun getById(id: Long): StudentEntity? {
    // The single positional placeholder is filled with id when the statement is bound. Because the
    // query uses SELECT *, the reading code must look columns up by name, not by position.
    val _sql: String = "SELECT * FROM alunos WHERE id = ?"
    // The two flags mark the work as read-only and ask for no transaction around it, which is
    // enough for one SELECT. performSuspending suspends the caller rather than blocking it, and it
    // returns the block's value as this method's result.
    return performSuspending(db, true, false) { _connection ->
      observeByIdLambda(_sql, id, _connection)
    }
  }

  // Reads the student row bound to the given id for observeById, or null when no row matches.
  private fun observeByIdLambda(
    _sql: String,
    id: Long,
    _connection: SQLiteConnection,
  ): StudentEntity? {
    // The prepared statement holds native resources, so all later work sits inside try, with close
    // in finally. If binding, a column lookup or a read throws, the statement is still released.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // SQLite parameter indices start at 1, so the first and only placeholder in the query is index
    // 1.
    var _argIndex: Int = 1
    try {
      // The id is bound as a 64-bit integer, the same type the id column is read back as below.
      _stmt.bindLong(_argIndex, id)
      // Each lookup turns a column name into its position in this result, so the column order
      // produced by SELECT * does not matter. If the result lacks one of these names,
      // getColumnIndexOrThrow throws before any row is read. To add a field, you need a lookup
      // here, a matching read below and a new argument in the constructor call.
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
      // The three module groups repeat the same four columns: an unlocked flag and three nullable
      // timestamps. Since each index is found by name, the order of these lookups affects only
      // readability.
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
      // Declared without a value, so each branch of the following if must assign it exactly once;
      // the compiler checks this.
      val _result: StudentEntity?
      if (_stmt.step()) {
        // step() has moved to the first row, and only that row is read. Any further rows the query
        // might yield are never visited before the statement is closed.
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpStudentCode: String
        // Columns typed as non-null String are read with getText directly, with no isNull check in
        // front.
        _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
        // Nullable text columns test isNull first, so that SQL NULL becomes Kotlin null instead of
        // being read through getText.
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
        // Booleans are stored as integers. The value is read as a Long, narrowed to Int, and any
        // nonzero result counts as true. For example, 1 gives true, 0 gives false and 2 also gives
        // true. Narrowing keeps only the low 32 bits, so a stored 4294967296 becomes 0 and reads
        // as false.
        _tmp = _stmt.getLong(_columnIndexOfLgpdAccepted).toInt()
        _tmpLgpdAccepted = _tmp != 0
        val _tmpLgpdAcceptedAt: Long
        // Timestamps typed as non-null Long are read directly. The nullable ones further down need
        // isNull because SQLite's integer getter returns 0 for a NULL column, which could not be
        // told apart from a real 0.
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
        // The started and completed times for each module may be absent, so each one is checked
        // for NULL before getLong is called.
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
        // toInt keeps only the low 32 bits of the stored Long, so a value outside the Int range
        // wraps. For example, 4294967297 becomes 1. The same narrowing applies to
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
        // Unlike the nullable release columns just above it, this count is read with no NULL
        // check.
        _tmpReleasedAttemptNumber = _stmt.getLong(_columnIndexOfReleasedAttemptNumber).toInt()
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpIsBlocked: Boolean
        val _tmp_7: Int
        _tmp_7 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
        _tmpIsBlocked = _tmp_7 != 0
        // This column and the two blocked columns after it are nullable, so a row that was never
        // blocked reads back as three nulls, while the isBlocked flag comes only from its own
        // integer.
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
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpSyncStatus: String
        _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
        // The arguments are positional, so their order must match StudentEntity's constructor
        // parameters exactly. If two adjacent values of the same type were swapped here, such as
        // two Long timestamps or two String address parts, the code would still compile and each
        // value would silently land in the other's field.
        _result = StudentEntity(_tmpId,_tmpStudentCode,_tmpPhotoPath,_tmpRemotePhotoUrl,_tmpFullName,_tmpCpf,_tmpEmail,_tmpPhone,_tmpBirthDate,_tmpInstitutionName,_tmpEcclesiasticalRole,_tmpCep,_tmpStreet,_tmpNumber,_tmpComplement,_tmpNeighborhood,_tmpCity,_tmpStateUf,_tmpUnlockPasswordHash,_tmpLgpdAccepted,_tmpLgpdAcceptedAt,_tmpEnrolledAt,_tmpActivatedAt,_tmpExpiresAt,_tmpResponsibleProfessor,_tmpModule1Unlocked,_tmpModule1StartedAt,_tmpModule1StudentCompletedAt,_tmpModule1CompletedAt,_tmpModule2Unlocked,_tmpModule2StartedAt,_tmpModule2StudentCompletedAt,_tmpModule2CompletedAt,_tmpModule3Unlocked,_tmpModule3StartedAt,_tmpModule3StudentCompletedAt,_tmpModule3CompletedAt,_tmpExamAuthorized,_tmpExamAuthorizedAt,_tmpExamWindowEndsAt,_tmpRetakeAuthorized,_tmpStudyCycle,_tmpFailedAttemptsInCycle,_tmpRequiresCourseRedo,_tmpLastExamReleasedBy,_tmpLastExamReleasedAt,_tmpReleasedAttemptNumber,_tmpStatus,_tmpIsBlocked,_tmpPreviousStatusBeforeBlock,_tmpBlockedAt,_tmpBlockedBy,_tmpUpdatedAt,_tmpSyncStatus)
      } else {
        // No row matched the id, so step() returned false and the caller gets null instead of an
        // exception.
        _result = null
      }
      // Returning from inside try still runs finally, so the statement is closed only after the
      // result has been fully built.
      return _result
    } finally {
      // The statement is closed on every path, whether a row was found, no row was found or an
      // exception was thrown.
      _stmt.close()
    }
  }
}
