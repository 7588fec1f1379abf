/*
 * Turns rows of the `alunos` table into StudentEntity objects for two observable queries: the
 * whole table as a list, and a single row looked up by id. Both methods follow the same steps.
 * Each prepares a statement on a connection supplied by createFlow, then looks up every column
 * index by name. It steps through the result and converts each column: integer flags become
 * Boolean by comparing with zero, and nullable columns are checked with isNull first. Finally it
 * builds the entity by position. The only shared state is the RoomDatabase handle set at
 * construction, and each run of a query prepares and closes its own statement.
 */
package com.example.data.local

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of [StudentDao] over the `alunos` table. It reads every student row
 * from a prepared statement and exposes a flow that observes a single student by id.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
public class StudentDao_Impl(
  __db: RoomDatabase,
) : StudentDao {
  /**
   * Database handle used by both queries. createFlow uses it to get connections and to watch the
   * `alunos` table for changes. It is assigned once in init and never reassigned.
   */
  private val __db: RoomDatabase

  /**
   * Copies the constructor argument into the property. The explicit `this.` separates the property
   * from the parameter of the same name, which shadows it inside this block.
   */
  init {
    this.__db = __db
  }

  /**
   * Returns a flow that runs the query once when collected and again after each reported change to
   * `alunos`. An empty table yields an empty list, never null. The SQL has no ORDER BY, so the
   * list comes in whatever order SQLite returns the rows, and callers should not depend on that
   * order.
   */
  public override fun getAll(): Flow<List<StudentEntity>> {
    val _sql: String = "SELECT * FROM alunos"
    // The false argument runs the block outside a transaction. The array names the tables whose
    // changes make the query run again, so a query that also read another table would need that
    // table listed here too.
    return createFlow(__db, false, arrayOf("alunos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Everything after prepare is inside try, so the finally block releases the statement even
      // when a column lookup or a read throws partway through.
      try {
        // Indices are looked up by name once per run, before any row is stepped, so the column
        // order that SELECT * returns does not matter. If a named column is missing from the
        // table, getColumnIndexOrThrow throws and the flow fails instead of emitting.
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
        val _columnIndexOfEcclesiasticalRole: Int = getColumnIndexOrThrow(_stmt,
            "ecclesiasticalRole")
        // The address columns are looked up the same way as the rest. All of them are later read
        // as non-nullable text.
        val _columnIndexOfCep: Int = getColumnIndexOrThrow(_stmt, "cep")
        val _columnIndexOfStreet: Int = getColumnIndexOrThrow(_stmt, "street")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfComplement: Int = getColumnIndexOrThrow(_stmt, "complement")
        val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfStateUf: Int = getColumnIndexOrThrow(_stmt, "stateUf")
        val _columnIndexOfUnlockPasswordHash: Int = getColumnIndexOrThrow(_stmt,
            "unlockPasswordHash")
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
        val _columnIndexOfModule1CompletedAt: Int = getColumnIndexOrThrow(_stmt,
            "module1CompletedAt")
        val _columnIndexOfModule2Unlocked: Int = getColumnIndexOrThrow(_stmt, "module2Unlocked")
        val _columnIndexOfModule2StartedAt: Int = getColumnIndexOrThrow(_stmt, "module2StartedAt")
        val _columnIndexOfModule2StudentCompletedAt: Int = getColumnIndexOrThrow(_stmt,
            "module2StudentCompletedAt")
        val _columnIndexOfModule2CompletedAt: Int = getColumnIndexOrThrow(_stmt,
            "module2CompletedAt")
        val _columnIndexOfModule3Unlocked: Int = getColumnIndexOrThrow(_stmt, "module3Unlocked")
        val _columnIndexOfModule3StartedAt: Int = getColumnIndexOrThrow(_stmt, "module3StartedAt")
        val _columnIndexOfModule3StudentCompletedAt: Int = getColumnIndexOrThrow(_stmt,
            "module3StudentCompletedAt")
        val _columnIndexOfModule3CompletedAt: Int = getColumnIndexOrThrow(_stmt,
            "module3CompletedAt")
        val _columnIndexOfExamAuthorized: Int = getColumnIndexOrThrow(_stmt, "examAuthorized")
        val _columnIndexOfExamAuthorizedAt: Int = getColumnIndexOrThrow(_stmt, "examAuthorizedAt")
        val _columnIndexOfExamWindowEndsAt: Int = getColumnIndexOrThrow(_stmt, "examWindowEndsAt")
        val _columnIndexOfRetakeAuthorized: Int = getColumnIndexOrThrow(_stmt, "retakeAuthorized")
        val _columnIndexOfStudyCycle: Int = getColumnIndexOrThrow(_stmt, "studyCycle")
        val _columnIndexOfFailedAttemptsInCycle: Int = getColumnIndexOrThrow(_stmt,
            "failedAttemptsInCycle")
        val _columnIndexOfRequiresCourseRedo: Int = getColumnIndexOrThrow(_stmt,
            "requiresCourseRedo")
        val _columnIndexOfLastExamReleasedBy: Int = getColumnIndexOrThrow(_stmt,
            "lastExamReleasedBy")
        val _columnIndexOfLastExamReleasedAt: Int = getColumnIndexOrThrow(_stmt,
            "lastExamReleasedAt")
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
        // A new list is built on every run, so each emission is a separate list object, not a
        // mutation of one already handed to a collector.
        val _result: MutableList<StudentEntity> = mutableListOf()
        // step() moves to the next row and returns false once no rows remain. With zero rows the
        // body never runs and the empty list is returned.
        while (_stmt.step()) {
          val _item: StudentEntity
          val _tmpId: Long
          // Columns read with a plain getLong or getText and no isNull check are treated as always
          // holding a value, because the entity fields they fill are non-nullable.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStudentCode: String
          _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
          // Nullable text columns are checked with isNull first, so a SQL NULL becomes a Kotlin
          // null and is not read as text.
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
          // From here through unlockPasswordHash, every text column is read without a null check.
          // Each one must therefore be non-NULL in every row for the read to give a real string.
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
          // The stored hash is passed through as text. No hashing or checking happens in this
          // method.
          _tmpUnlockPasswordHash = _stmt.getText(_columnIndexOfUnlockPasswordHash)
          val _tmpLgpdAccepted: Boolean
          val _tmp: Int
          // Boolean columns are stored as integers. The value is narrowed to Int and compared with
          // zero, so 1 or any other nonzero value gives true and 0 gives false. toInt keeps only
          // the low 32 bits, so a stored 4294967296 narrows to 0 and reads as false.
          _tmp = _stmt.getLong(_columnIndexOfLgpdAccepted).toInt()
          _tmpLgpdAccepted = _tmp != 0
          val _tmpLgpdAcceptedAt: Long
          // Unlike the module and exam timestamps below, this timestamp is read as a non-nullable
          // Long with no isNull check.
          _tmpLgpdAcceptedAt = _stmt.getLong(_columnIndexOfLgpdAcceptedAt)
          val _tmpEnrolledAt: Long
          _tmpEnrolledAt = _stmt.getLong(_columnIndexOfEnrolledAt)
          val _tmpActivatedAt: Long
          _tmpActivatedAt = _stmt.getLong(_columnIndexOfActivatedAt)
          val _tmpExpiresAt: Long
          // enrolledAt, activatedAt and expiresAt are also read as plain Long values. No relation
          // between them is checked here, so an expiresAt earlier than activatedAt reaches the
          // entity unchanged.
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpResponsibleProfessor: String
          _tmpResponsibleProfessor = _stmt.getText(_columnIndexOfResponsibleProfessor)
          val _tmpModule1Unlocked: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfModule1Unlocked).toInt()
          _tmpModule1Unlocked = _tmp_1 != 0
          // Each module has one flag and three optional timestamps. A NULL timestamp stays null,
          // so callers can tell an unset time apart from a stored 0.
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
          // Same conversion as for module 1: zero means false and any other value means true.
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
          // Module 3 is read the same way as modules 1 and 2. The three blocks are independent, so
          // no ordering between modules is enforced here.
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
          // The exam flag and its two optional timestamps are read separately. A true flag with a
          // null examAuthorizedAt is passed through as it is.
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
          // Each Boolean column uses its own temporary, _tmp through _tmp_7. Adding another
          // Boolean column needs a new name so it does not clash with these.
          _tmpRetakeAuthorized = _tmp_5 != 0
          val _tmpStudyCycle: Int
          // Counter columns are stored as 64-bit integers and narrowed with toInt. A stored 7
          // reads as 7, while a value outside the Int range keeps only its low 32 bits.
          _tmpStudyCycle = _stmt.getLong(_columnIndexOfStudyCycle).toInt()
          val _tmpFailedAttemptsInCycle: Int
          // Read like studyCycle, with no check that the count is non-negative or tied to the
          // current cycle.
          _tmpFailedAttemptsInCycle = _stmt.getLong(_columnIndexOfFailedAttemptsInCycle).toInt()
          val _tmpRequiresCourseRedo: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfRequiresCourseRedo).toInt()
          // requiresCourseRedo is the seventh Boolean column in this row.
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
          // releasedAttemptNumber is non-nullable and narrowed to Int, so a missing value must be
          // stored as a number, for example 0, not as NULL.
          _tmpReleasedAttemptNumber = _stmt.getLong(_columnIndexOfReleasedAttemptNumber).toInt()
          val _tmpStatus: String
          // Status is kept as raw text and not mapped to any other type, so any string in the
          // column reaches the entity unchanged.
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpIsBlocked: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp_7 != 0
          // NULL maps to null. A non-null value is any text stored in the column, read the same
          // way as the status column.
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
          // updatedAt is a non-nullable Long. This read does not change it, because nothing here
          // writes to the table.
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          // syncStatus is also passed through as text and is the last constructor argument.
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          // Arguments are passed by position, so their order must match the StudentEntity
          // constructor exactly. Many neighbouring parameters share a type, such as runs of String
          // or Long, so a change of order in the entity would still compile but put values in the
          // wrong fields. This call and the one in observeById must be updated together.
          _item = StudentEntity(_tmpId,_tmpStudentCode,_tmpPhotoPath,_tmpRemotePhotoUrl,_tmpFullName,_tmpCpf,_tmpEmail,_tmpPhone,_tmpBirthDate,_tmpInstitutionName,_tmpEcclesiasticalRole,_tmpCep,_tmpStreet,_tmpNumber,_tmpComplement,_tmpNeighborhood,_tmpCity,_tmpStateUf,_tmpUnlockPasswordHash,_tmpLgpdAccepted,_tmpLgpdAcceptedAt,_tmpEnrolledAt,_tmpActivatedAt,_tmpExpiresAt,_tmpResponsibleProfessor,_tmpModule1Unlocked,_tmpModule1StartedAt,_tmpModule1StudentCompletedAt,_tmpModule1CompletedAt,_tmpModule2Unlocked,_tmpModule2StartedAt,_tmpModule2StudentCompletedAt,_tmpModule2CompletedAt,_tmpModule3Unlocked,_tmpModule3StartedAt,_tmpModule3StudentCompletedAt,_tmpModule3CompletedAt,_tmpExamAuthorized,_tmpExamAuthorizedAt,_tmpExamWindowEndsAt,_tmpRetakeAuthorized,_tmpStudyCycle,_tmpFailedAttemptsInCycle,_tmpRequiresCourseRedo,_tmpLastExamReleasedBy,_tmpLastExamReleasedAt,_tmpReleasedAttemptNumber,_tmpStatus,_tmpIsBlocked,_tmpPreviousStatusBeforeBlock,_tmpBlockedAt,_tmpBlockedBy,_tmpUpdatedAt,_tmpSyncStatus)
          _result.add(_item)
        }
        // The list is the value of the lambda, and createFlow emits it as the next value of the
        // flow.
        _result
      } finally {
        // Closing here releases the statement on every path out of the block, whether it returns
        // normally or throws.
        _stmt.close()
      }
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
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite numbers placeholders from 1, so the single ? is bound at index 1.
        var _argIndex: Int = 1
        // Binding comes before any step() call, because the parameter must be set before the
        // statement produces rows.
        _stmt.bindLong(_argIndex, id)
        // Same by-name lookup as in getAll. Both lists of names must match each other and the
        // table, or one query fails while the other works.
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
        val _columnIndexOfEcclesiasticalRole: Int = getColumnIndexOrThrow(_stmt,
            "ecclesiasticalRole")
        val _columnIndexOfCep: Int = getColumnIndexOrThrow(_stmt, "cep")
        val _columnIndexOfStreet: Int = getColumnIndexOrThrow(_stmt, "street")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfComplement: Int = getColumnIndexOrThrow(_stmt, "complement")
        val _columnIndexOfNeighborhood: Int = getColumnIndexOrThrow(_stmt, "neighborhood")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfStateUf: Int = getColumnIndexOrThrow(_stmt, "stateUf")
        val _columnIndexOfUnlockPasswordHash: Int = getColumnIndexOrThrow(_stmt,
            "unlockPasswordHash")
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
        val _columnIndexOfModule1CompletedAt: Int = getColumnIndexOrThrow(_stmt,
            "module1CompletedAt")
        val _columnIndexOfModule2Unlocked: Int = getColumnIndexOrThrow(_stmt, "module2Unlocked")
        val _columnIndexOfModule2StartedAt: Int = getColumnIndexOrThrow(_stmt, "module2StartedAt")
        val _columnIndexOfModule2StudentCompletedAt: Int = getColumnIndexOrThrow(_stmt,
            "module2StudentCompletedAt")
        val _columnIndexOfModule2CompletedAt: Int = getColumnIndexOrThrow(_stmt,
            "module2CompletedAt")
        val _columnIndexOfModule3Unlocked: Int = getColumnIndexOrThrow(_stmt, "module3Unlocked")
        val _columnIndexOfModule3StartedAt: Int = getColumnIndexOrThrow(_stmt, "module3StartedAt")
        val _columnIndexOfModule3StudentCompletedAt: Int = getColumnIndexOrThrow(_stmt,
            "module3StudentCompletedAt")
        val _columnIndexOfModule3CompletedAt: Int = getColumnIndexOrThrow(_stmt,
            "module3CompletedAt")
        val _columnIndexOfExamAuthorized: Int = getColumnIndexOrThrow(_stmt, "examAuthorized")
        val _columnIndexOfExamAuthorizedAt: Int = getColumnIndexOrThrow(_stmt, "examAuthorizedAt")
        val _columnIndexOfExamWindowEndsAt: Int = getColumnIndexOrThrow(_stmt, "examWindowEndsAt")
        val _columnIndexOfRetakeAuthorized: Int = getColumnIndexOrThrow(_stmt, "retakeAuthorized")
        val _columnIndexOfStudyCycle: Int = getColumnIndexOrThrow(_stmt, "studyCycle")
        val _columnIndexOfFailedAttemptsInCycle: Int = getColumnIndexOrThrow(_stmt,
            "failedAttemptsInCycle")
        val _columnIndexOfRequiresCourseRedo: Int = getColumnIndexOrThrow(_stmt,
            "requiresCourseRedo")
        val _columnIndexOfLastExamReleasedBy: Int = getColumnIndexOrThrow(_stmt,
            "lastExamReleasedBy")
        val _columnIndexOfLastExamReleasedAt: Int = getColumnIndexOrThrow(_stmt,
            "lastExamReleasedAt")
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
        // Declared without a value and assigned in exactly one branch below, which lets it stay a
        // val.
        val _result: StudentEntity?
        if (_stmt.step()) {
          // Only the first row is read. If more than one row matched the id, the rest are never
          // stepped.
          val _tmpId: Long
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
          // Read without a null check, as in getAll, so this column must hold text in the matched
          // row.
          _tmpUnlockPasswordHash = _stmt.getText(_columnIndexOfUnlockPasswordHash)
          val _tmpLgpdAccepted: Boolean
          val _tmp: Int
          // Same zero test as in getAll: 0 gives false and any other value gives true after
          // narrowing to Int.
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
          val _tmpModule1StartedAt: Long?
          if (_stmt.isNull(_columnIndexOfModule1StartedAt)) {
            _tmpModule1StartedAt = null
          } else {
            // Module timestamps use the same isNull check as in getAll, so an unset value stays
            // null and is not turned into 0.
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
          // Narrowed with toInt exactly as in getAll, so the two queries give the same value for
          // the same row.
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
          _tmp_7 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          // isBlocked uses the seventh Boolean temporary. The numbering matches getAll, which
          // makes the two bodies easy to compare line by line.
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
          // As in getAll, updatedAt and syncStatus are the last two columns read before the entity
          // is built.
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          // Same positional call as in getAll. Here the entity is assigned directly as the result
          // instead of being added to a list.
          _result = StudentEntity(_tmpId,_tmpStudentCode,_tmpPhotoPath,_tmpRemotePhotoUrl,_tmpFullName,_tmpCpf,_tmpEmail,_tmpPhone,_tmpBirthDate,_tmpInstitutionName,_tmpEcclesiasticalRole,_tmpCep,_tmpStreet,_tmpNumber,_tmpComplement,_tmpNeighborhood,_tmpCity,_tmpStateUf,_tmpUnlockPasswordHash,_tmpLgpdAccepted,_tmpLgpdAcceptedAt,_tmpEnrolledAt,_tmpActivatedAt,_tmpExpiresAt,_tmpResponsibleProfessor,_tmpModule1Unlocked,_tmpModule1StartedAt,_tmpModule1StudentCompletedAt,_tmpModule1CompletedAt,_tmpModule2Unlocked,_tmpModule2StartedAt,_tmpModule2StudentCompletedAt,_tmpModule2CompletedAt,_tmpModule3Unlocked,_tmpModule3StartedAt,_tmpModule3StudentCompletedAt,_tmpModule3CompletedAt,_tmpExamAuthorized,_tmpExamAuthorizedAt,_tmpExamWindowEndsAt,_tmpRetakeAuthorized,_tmpStudyCycle,_tmpFailedAttemptsInCycle,_tmpRequiresCourseRedo,_tmpLastExamReleasedBy,_tmpLastExamReleasedAt,_tmpReleasedAttemptNumber,_tmpStatus,_tmpIsBlocked,_tmpPreviousStatusBeforeBlock,_tmpBlockedAt,_tmpBlockedBy,_tmpUpdatedAt,_tmpSyncStatus)
        } else {
          // No row has this id, so the flow emits null instead of throwing. If the observed
          // student is deleted, for example, the next run emits null.
          _result = null
        }
        // This nullable value is what the flow emits for this run.
        _result
      } finally {
        // Releases the statement on every path, as in getAll, whether a row was found or not.
        _stmt.close()
      }
    }
  }

  /**
   * Reports no type converters. Every column is read as Long or text and converted inline, so only
   * the built-in getters are needed.
   */
  private companion object {
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
