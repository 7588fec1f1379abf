/*
 * Maps rows of the alunos table to StudentEntity objects behind the StudentDao interface. A public
 * query builds its SQL text and passes it to performSuspending on the stored RoomDatabase.
 * performSuspending supplies a SQLiteConnection to a private helper. That helper prepares a
 * statement, binds the arguments, finds column indexes by name, steps to a row and converts each
 * column into the matching constructor argument. The connection stays owned by performSuspending,
 * and the only state kept between calls is the database reference, so calls never share statements
 * or cursors.
 */
package com.example.data.local

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * StudentDao implementation tied to the one RoomDatabase given at construction; the annotation
 * only silences warnings and has no effect when the code runs.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "DEPRECATION", "DefaultLocale", "DescriptionSpacing", "DescriptionSpacing", "PACKAGE_IS_NOT_EMPTY", "PackageDeclarationMustBeSame", "REDUNDANT_ELSE_IN_WHEN", "ReplaceJavaStaticMethodWithKotlinAnalog", "TooGenericExceptionCaught", "USELESS_CAST", "UNCHECKED_CAST", "COLLECTION_UPPER_BOUND_VIOLATION", "KotlinRedundantDiagnosticSuppress"])
public class StudentDao_Impl(
  __db: RoomDatabase,
) : StudentDao {
  /**
   * The database handed to performSuspending on every query; it is a val, set once in init and
   * never reassigned.
   */
  private val __db: RoomDatabase

  init {
    // The constructor parameter has the same name as the property, so the explicit this qualifier
    // is what stores the argument in the field rather than assigning the parameter to itself.
    this.__db = __db
  }

  /**
   * Runs the caller's email query on a connection the caller already holds and returns the first
   * matching row as a StudentEntity, or null when no row matches. It takes only one step, so if
   * several rows share the email, every row after the first is ignored. The SQL must return all
   * the columns named below and have its email placeholder first.
   */
  private fun getByEmailLambda(
    _sql: String,
    email: String,
    _connection: SQLiteConnection,
  ): StudentEntity? {
    // The statement is prepared on the supplied connection and must be closed before that
    // connection is handed back, which the finally block guarantees on every path.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // SQLite parameter positions start at 1, so the email fills the first placeholder in the SQL.
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, email)
      // Indexes are looked up by column name rather than position, so the SELECT may list columns
      // in any order. A name missing from the result throws before any row is read, and the
      // statement is still closed by finally.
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
      val _columnIndexOfResponsibleProfessor: Int = getColumnIndexOrThrow(_stmt,
          "responsibleProfessor")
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
      val _columnIndexOfFailedAttemptsInCycle: Int = getColumnIndexOrThrow(_stmt,
          "failedAttemptsInCycle")
      val _columnIndexOfRequiresCourseRedo: Int = getColumnIndexOrThrow(_stmt, "requiresCourseRedo")
      val _columnIndexOfLastExamReleasedBy: Int = getColumnIndexOrThrow(_stmt, "lastExamReleasedBy")
      val _columnIndexOfLastExamReleasedAt: Int = getColumnIndexOrThrow(_stmt, "lastExamReleasedAt")
      val _columnIndexOfReleasedAttemptNumber: Int = getColumnIndexOrThrow(_stmt,
          "releasedAttemptNumber")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
      val _columnIndexOfPreviousStatusBeforeBlock: Int = getColumnIndexOrThrow(_stmt,
          "previousStatusBeforeBlock")
      val _columnIndexOfBlockedAt: Int = getColumnIndexOrThrow(_stmt, "blockedAt")
      val _columnIndexOfBlockedBy: Int = getColumnIndexOrThrow(_stmt, "blockedBy")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
      // Assigned exactly once on either branch below, which lets it stay a val although it is
      // declared before the if.
      val _result: StudentEntity?
      if (_stmt.step()) {
        val _tmpId: Long
        // Columns read straight through getLong or getText without an isNull check feed non-null
        // properties, so this mapping relies on the table schema keeping those columns non-null.
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpStudentCode: String
        _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
        // Nullable columns are tested with isNull first and mapped to Kotlin null, so an absent
        // photo path stays null instead of being read as text.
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
        // Booleans are stored as integers and any nonzero value counts as true: a stored 1 or 2
        // gives true, and only 0 gives false.
        val _tmpLgpdAccepted: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfLgpdAccepted).toInt()
        _tmpLgpdAccepted = _tmp != 0
        val _tmpLgpdAcceptedAt: Long
        // These four timestamps are read as plain Long with no null check, unlike the module and
        // exam times below, which keep null as a distinct "not yet" state.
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
        // Without the isNull check a NULL start time would read back from SQLite as 0, which could
        // not be told apart from a real zero timestamp.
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
        // Modules 2 and 3 repeat module 1's pattern of one unlocked flag followed by three
        // nullable times; any new module column must be added here and in the constructor call in
        // the same position.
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
        // toInt keeps only the low 32 bits of the stored integer, so a stored 7 reads as 7, while
        // a value past Int range such as 4294967297 wraps to 1.
        _tmpStudyCycle = _stmt.getLong(_columnIndexOfStudyCycle).toInt()
        val _tmpFailedAttemptsInCycle: Int
        // Read the same way as studyCycle: a non-null integer narrowed to Int, with no range check
        // on the value.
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
        // Also a non-null Int, so a row with no released attempt must still hold a number here for
        // the read to be meaningful.
        _tmpReleasedAttemptNumber = _stmt.getLong(_columnIndexOfReleasedAttemptNumber).toInt()
        val _tmpStatus: String
        // The status text is passed through as stored, and this method does not check it against
        // any list of allowed values.
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpIsBlocked: Boolean
        val _tmp_7: Int
        _tmp_7 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
        _tmpIsBlocked = _tmp_7 != 0
        val _tmpPreviousStatusBeforeBlock: String?
        if (_stmt.isNull(_columnIndexOfPreviousStatusBeforeBlock)) {
          _tmpPreviousStatusBeforeBlock = null
        } else {
          // Kept nullable and read only when present, so a student who was never blocked carries
          // null here and in the two fields that follow.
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
        // Read as non-null text; this is the column that getPendingSync filters on.
        _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
        // Arguments are positional and must follow StudentEntity's constructor order exactly. Many
        // neighbours share a type, such as fullName, cpf and email, which are all String, so
        // reordering the entity's parameters would still compile but put values in the wrong
        // fields.
        _result =
            StudentEntity(_tmpId,_tmpStudentCode,_tmpPhotoPath,_tmpRemotePhotoUrl,_tmpFullName,_tmpCpf,_tmpEmail,_tmpPhone,_tmpBirthDate,_tmpInstitutionName,_tmpEcclesiasticalRole,_tmpCep,_tmpStreet,_tmpNumber,_tmpComplement,_tmpNeighborhood,_tmpCity,_tmpStateUf,_tmpUnlockPasswordHash,_tmpLgpdAccepted,_tmpLgpdAcceptedAt,_tmpEnrolledAt,_tmpActivatedAt,_tmpExpiresAt,_tmpResponsibleProfessor,_tmpModule1Unlocked,_tmpModule1StartedAt,_tmpModule1StudentCompletedAt,_tmpModule1CompletedAt,_tmpModule2Unlocked,_tmpModule2StartedAt,_tmpModule2StudentCompletedAt,_tmpModule2CompletedAt,_tmpModule3Unlocked,_tmpModule3StartedAt,_tmpModule3StudentCompletedAt,_tmpModule3CompletedAt,_tmpExamAuthorized,_tmpExamAuthorizedAt,_tmpExamWindowEndsAt,_tmpRetakeAuthorized,_tmpStudyCycle,_tmpFailedAttemptsInCycle,_tmpRequiresCourseRedo,_tmpLastExamReleasedBy,_tmpLastExamReleasedAt,_tmpReleasedAttemptNumber,_tmpStatus,_tmpIsBlocked,_tmpPreviousStatusBeforeBlock,_tmpBlockedAt,_tmpBlockedBy,_tmpUpdatedAt,_tmpSyncStatus)
      } else {
        // An empty result gives null rather than an exception, so callers can treat an unknown
        // email as no student.
        _result = null
      }
      // Returning from inside try still runs the finally block, so the statement is closed after
      // the entity is built.
      return _result
    } finally {
      // Closing here releases the prepared statement whether the method returned a row, returned
      // null or threw while looking up a column.
      _stmt.close()
    }
  }

  /**
   * Lists every student row whose syncStatus is anything other than SYNCED, delegating the row
   * reading to getPendingSyncLambda on a connection from performSuspending.
   */
  override suspend fun getPendingSync(): List<StudentEntity> {
    // Under SQL comparison rules a row whose syncStatus were NULL would not match !=, and the
    // comparison with 'SYNCED' is case-sensitive under SQLite's default collation, so 'synced'
    // would count as pending.
    val _sql: String = "SELECT * FROM alunos WHERE syncStatus != 'SYNCED'"
    // The two flags request a read-only connection outside a transaction; the block runs with that
    // connection, and its list becomes this suspend function's result.
    return performSuspending(__db, true, false) { _connection ->
      getPendingSyncLambda(_sql, _connection)
    }
  }
}
