/*
 * Looks up a single student in the local Room database and converts the matching row into a
 * StudentEntity. Each public query method sets its SQL text and passes it, with its arguments, to
 * a companion helper inside performSuspending, which supplies a SQLiteConnection for the length of
 * the lambda. The helper prepares a statement on that connection, binds the argument, and resolves
 * every column by name. It then reads only the first row, if there is one, and closes the
 * statement before returning. The only state shared between calls is the RoomDatabase given to the
 * constructor; no statement or cursor outlives a single call.
 */
package com.example.data.local

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Implements StudentDao on top of one RoomDatabase. The Suppress annotation only silences warnings
 * about casts and projections and has no effect on behavior at run time.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION"])
public class StudentDao_Impl(
  __db: RoomDatabase,
) : StudentDao {
  /**
   * The database that every query on this instance runs against. It is assigned once in init and
   * never reassigned.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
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
      getByEmailLambda0(_sql, email, _connection)
    }
  }

  /**
   * Holds the query bodies as functions that take an explicit connection. This lets the public
   * methods run them inside performSuspending without needing the DAO instance.
   */
  public companion object {
    // Runs the query with the CPF digits bound and maps the first row to a StudentEntity, or null if none.
    internal fun getByCpfDigitsLambda0(
      sql: String,
      cpfDigits: String,
      _connection: SQLiteConnection,
    ): StudentEntity? {
      // Prepares the SQL passed in by the caller. The statement holds native resources until it is
      // closed, which the finally block guarantees on every path, including exceptions.
      val _stmt: SQLiteStatement = _connection.prepare(sql)
      // SQLite binding positions are 1-based, so the single placeholder in the query is position
      // 1.
      val _argIndex: Int = 1
      try {
        // The value is bound as text exactly as given. Any trimming or digit filtering must
        // therefore already be done by the caller or be written into the SQL text.
        _stmt.bindText(_argIndex, cpfDigits)
        // Every column is resolved by name once, before stepping. With SELECT * this keeps the
        // mapping correct even if the table's column order changes, and it throws at once if a
        // column the entity needs is missing.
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
        // Assigned exactly once in the branch below: either the mapped first row or null.
        val _result: StudentEntity?
        if (_stmt.step()) {
          // step() moves to the first result row and returns false when there is none. Only this
          // first row is ever read, and any later rows are ignored.
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStudentCode: String
          _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
          // Nullable columns are checked with isNull before they are read, so a SQL NULL becomes a
          // Kotlin null instead of a value read through SQLite's type conversion.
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
          // Columns mapped to non-null Kotlin types are read with no null check. The row is
          // expected to hold a value in each of them.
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
          // Booleans are stored as integers. Any value other than 0 maps to true, so both 1 and 2
          // read as true and only 0 reads as false.
          val _tmpLgpdAccepted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLgpdAccepted).toInt()
          _tmpLgpdAccepted = _tmp != 0
          val _tmpLgpdAcceptedAt: Long
          // Non-null timestamp columns are read directly as Long. Under SQLite's integer
          // conversion a NULL here would come back as 0.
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
          // The isNull check matters for Long columns because SQLite's integer read returns 0 for
          // NULL. Without it, a module that has not started would look like it started at time 0
          // rather than being null.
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
          // These exam timestamps follow the same nullable pattern, so a null value means the
          // column holds no value. This is different from a value of 0.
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
          // Counters are read as Long and narrowed with toInt(), which keeps the low 32 bits. A
          // stored 3 becomes 3, and any value that fits in an Int is unchanged.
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
          // This Int column has no isNull check, so a NULL stored here is read as 0 rather than
          // null.
          val _tmpReleasedAttemptNumber: Int
          _tmpReleasedAttemptNumber = _stmt.getLong(_columnIndexOfReleasedAttemptNumber).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpIsBlocked: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp_7 != 0
          // The block-related columns are all nullable and are read only when present. As a
          // result, a row that was never blocked yields null for all three of them.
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
          // updatedAt is non-null and is read directly. Like the other non-null Long columns, it
          // depends on the row holding a value.
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          // The arguments are positional and must match StudentEntity's constructor parameter
          // order exactly. If a field is added to or reordered in the entity, this call and the
          // column lookups above must change with it, or values will be shifted into the wrong
          // properties.
          _result = StudentEntity(_tmpId,_tmpStudentCode,_tmpPhotoPath,_tmpRemotePhotoUrl,_tmpFullName,_tmpCpf,_tmpEmail,_tmpPhone,_tmpBirthDate,_tmpInstitutionName,_tmpEcclesiasticalRole,_tmpCep,_tmpStreet,_tmpNumber,_tmpComplement,_tmpNeighborhood,_tmpCity,_tmpStateUf,_tmpUnlockPasswordHash,_tmpLgpdAccepted,_tmpLgpdAcceptedAt,_tmpEnrolledAt,_tmpActivatedAt,_tmpExpiresAt,_tmpResponsibleProfessor,_tmpModule1Unlocked,_tmpModule1StartedAt,_tmpModule1StudentCompletedAt,_tmpModule1CompletedAt,_tmpModule2Unlocked,_tmpModule2StartedAt,_tmpModule2StudentCompletedAt,_tmpModule2CompletedAt,_tmpModule3Unlocked,_tmpModule3StartedAt,_tmpModule3StudentCompletedAt,_tmpModule3CompletedAt,_tmpExamAuthorized,_tmpExamAuthorizedAt,_tmpExamWindowEndsAt,_tmpRetakeAuthorized,_tmpStudyCycle,_tmpFailedAttemptsInCycle,_tmpRequiresCourseRedo,_tmpLastExamReleasedBy,_tmpLastExamReleasedAt,_tmpReleasedAttemptNumber,_tmpStatus,_tmpIsBlocked,_tmpPreviousStatusBeforeBlock,_tmpBlockedAt,_tmpBlockedBy,_tmpUpdatedAt,_tmpSyncStatus)
        } else {
          // No matching row gives null rather than an exception, and callers see this as the
          // absent case.
          _result = null
        }
        return _result
      } finally {
        // Runs whether the mapping succeeds, returns null, or throws during binding, column lookup
        // or construction, so the statement is never left open on the connection.
        _stmt.close()
      }
    }
  }
}
