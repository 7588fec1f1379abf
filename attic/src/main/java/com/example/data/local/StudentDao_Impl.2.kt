/*
 * Reads every row of the alunos table into a list of StudentEntity objects, most recent enrollment
 * first, as the StudentDao implementation backed by a Room database. The one query runs inside
 * performSuspending, so the caller suspends instead of blocking a thread while a connection is
 * obtained and used. Column positions are resolved by name once per call. Each cursor step then
 * becomes one entity: every column is read with the getter that matches its Kotlin type, integer
 * flags become booleans, and SQL NULL becomes Kotlin null only for nullable fields. The statement
 * is closed whether mapping succeeds or throws.
 */
package com.example.data.local

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * These suppressions only silence compiler warnings for this class and have no effect on how it
 * runs.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName"])
public class StudentDao_Impl(
  __db: RoomDatabase,
) : StudentDao {
  /**
   * This database is the only state the class holds; getAll borrows a connection from it on each
   * call and keeps nothing between calls.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Returns a new list on every call, with one element per row. An empty table gives an empty
   * list, not null.
   */
  public override suspend fun getAll(): List<StudentEntity> {
    // SELECT * is paired with lookups by column name below, so columns may be reordered in the
    // table without affecting the mapping. An added column is ignored, while a renamed or dropped
    // one makes the lookups throw. The DESC order puts larger enrolledAt values first, so 200
    // comes before 100; rows with equal enrolledAt come back in whatever order SQLite returns
    // them.
    val _sql: String = "SELECT * FROM alunos ORDER BY enrolledAt DESC"
    // The two flags ask for a read-only connection and no transaction, which fits a single SELECT.
    // The value of the lambda's last expression, _result, becomes the value of getAll.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Every index is resolved before the first step() so the loop does no name lookups per
        // row. getColumnIndexOrThrow fails on the first name the result set lacks, so a schema
        // mismatch surfaces before any row is read.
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
        val _columnIndexOfModule1StudentCompletedAt: Int = getColumnIndexOrThrow(_stmt,
            "module1StudentCompletedAt")
        val _columnIndexOfModule1CompletedAt: Int = getColumnIndexOrThrow(_stmt, "module1CompletedAt")
        val _columnIndexOfModule2Unlocked: Int = getColumnIndexOrThrow(_stmt, "module2Unlocked")
        val _columnIndexOfModule2StartedAt: Int = getColumnIndexOrThrow(_stmt, "module2StartedAt")
        val _columnIndexOfModule2StudentCompletedAt: Int = getColumnIndexOrThrow(_stmt,
            "module2StudentCompletedAt")
        val _columnIndexOfModule2CompletedAt: Int = getColumnIndexOrThrow(_stmt, "module2CompletedAt")
        val _columnIndexOfModule3Unlocked: Int = getColumnIndexOrThrow(_stmt, "module3Unlocked")
        val _columnIndexOfModule3StartedAt: Int = getColumnIndexOrThrow(_stmt, "module3StartedAt")
        val _columnIndexOfModule3StudentCompletedAt: Int = getColumnIndexOrThrow(_stmt,
            "module3StudentCompletedAt")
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
        val _columnIndexOfPreviousStatusBeforeBlock: Int = getColumnIndexOrThrow(_stmt,
            "previousStatusBeforeBlock")
        val _columnIndexOfBlockedAt: Int = getColumnIndexOrThrow(_stmt, "blockedAt")
        val _columnIndexOfBlockedBy: Int = getColumnIndexOrThrow(_stmt, "blockedBy")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        // Rows are appended in cursor order, so the list keeps the ORDER BY order.
        val _result: MutableList<StudentEntity> = mutableListOf()
        // step() advances to the next row and returns false after the last one, or on the first
        // call if the query matched nothing.
        while (_stmt.step()) {
          val _item: StudentEntity
          val _tmpId: Long
          // Fields whose Kotlin type is not nullable are read straight from the column, without an
          // isNull check.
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
          // Booleans are stored as integers, and only zero maps to false. A stored 1 or 2 gives
          // true. Because the read goes through toInt(), a value whose low 32 bits are all zero,
          // such as 4294967296, also gives false.
          _tmp = _stmt.getLong(_columnIndexOfLgpdAccepted).toInt()
          _tmpLgpdAccepted = _tmp != 0
          val _tmpLgpdAcceptedAt: Long
          // Timestamp-like columns are kept as raw Long values with no unit conversion. Whatever
          // the writer stored is what the entity receives.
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
          // The same nonzero test used for the other flags applies here, and again for
          // retakeAuthorized, requiresCourseRedo and isBlocked below.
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
          // Counters stored as 64-bit integers are narrowed with toInt(), which keeps only the low
          // 32 bits. A stored 5 stays 5, but a value above Int.MAX_VALUE would wrap.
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
          // releasedAttemptNumber is not null-checked, so it is always read as a number.
          _tmpReleasedAttemptNumber = _stmt.getLong(_columnIndexOfReleasedAttemptNumber).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpIsBlocked: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp_7 != 0
          val _tmpPreviousStatusBeforeBlock: String?
          if (_stmt.isNull(_columnIndexOfPreviousStatusBeforeBlock)) {
            _tmpPreviousStatusBeforeBlock = null
          } else {
            // The status to restore after a block is optional and is read only when present. The
            // current status on the previous line is always read.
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
          // updatedAt is non-nullable and read as a plain Long, unlike the optional blockedAt just
          // above.
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          // Arguments are passed by position, so their order must match StudentEntity's
          // constructor exactly. Several neighbours share a type, such as the three Long?
          // timestamps per module or the run of String address fields. Swapping two of them would
          // still compile but would put data in the wrong fields, so this call must be updated
          // together with any change to the entity's parameter list.
          _item = StudentEntity(_tmpId,_tmpStudentCode,_tmpPhotoPath,_tmpRemotePhotoUrl,_tmpFullName,_tmpCpf,_tmpEmail,_tmpPhone,_tmpBirthDate,_tmpInstitutionName,_tmpEcclesiasticalRole,_tmpCep,_tmpStreet,_tmpNumber,_tmpComplement,_tmpNeighborhood,_tmpCity,_tmpStateUf,_tmpUnlockPasswordHash,_tmpLgpdAccepted,_tmpLgpdAcceptedAt,_tmpEnrolledAt,_tmpActivatedAt,_tmpExpiresAt,_tmpResponsibleProfessor,_tmpModule1Unlocked,_tmpModule1StartedAt,_tmpModule1StudentCompletedAt,_tmpModule1CompletedAt,_tmpModule2Unlocked,_tmpModule2StartedAt,_tmpModule2StudentCompletedAt,_tmpModule2CompletedAt,_tmpModule3Unlocked,_tmpModule3StartedAt,_tmpModule3StudentCompletedAt,_tmpModule3CompletedAt,_tmpExamAuthorized,_tmpExamAuthorizedAt,_tmpExamWindowEndsAt,_tmpRetakeAuthorized,_tmpStudyCycle,_tmpFailedAttemptsInCycle,_tmpRequiresCourseRedo,_tmpLastExamReleasedBy,_tmpLastExamReleasedAt,_tmpReleasedAttemptNumber,_tmpStatus,_tmpIsBlocked,_tmpPreviousStatusBeforeBlock,_tmpBlockedAt,_tmpBlockedBy,_tmpUpdatedAt,_tmpSyncStatus)
          _result.add(_item)
        }
        // As the block's last expression, the filled list is what performSuspending returns, and
        // so what getAll returns.
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a row conversion
        // throws, and that exception still propagates to the caller.
        _stmt.close()
      }
    }
  }

}
