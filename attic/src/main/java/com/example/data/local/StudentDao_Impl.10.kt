/*
 * Turns rows of a student query into StudentEntity objects for a Room DAO that works over the
 * androidx.sqlite connection API. The companion's private reader prepares the caller's SQL on a
 * given connection and resolves every expected column name to its index once. It then steps
 * through the rows and builds one entity per row, turning integer flags into Boolean and SQL NULL
 * into Kotlin null for the optional columns. The statement is created and closed within that
 * single call, while the connection stays with the caller. The companion also reports that no type
 * converters are needed, because every column maps straight onto Long, Int, Boolean or String.
 */
package com.example.data.local

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Silences the listed compiler and lint warnings for this class, such as the ones about the
 * underscore-prefixed local names used throughout; it has no effect at run time.
 */
@Suppress(
    "RedundantVisibilityModifier",
    "LocalVariableName",
    "unused",
    "ConvertSecondaryConstructorToPrimary",
    "UNCHECKED_CAST",
)
/**
 * Room-backed implementation of StudentDao that takes the RoomDatabase at construction; being
 * internal, it can be constructed directly only from code in the same module.
 */
internal class StudentDao_Impl(
    __db: RoomDatabase,
) : StudentDao {
    /**
     * Members here need no StudentDao_Impl instance, so the row reader below can be called with
     * nothing more than a query string and an open connection.
     */
    public companion object {
        /**
         * Returns an empty list because the reader converts every column by hand into Long, Int,
         * Boolean or String, so this DAO needs no converter classes.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()

        // Maps every row returned by the pending-sync query to a StudentEntity.
        private fun readPendingSync(
            _query: String,
            _connection: SQLiteConnection,
        ): List<StudentEntity> {
            // The statement belongs to this method alone: it is prepared here and closed in the
            // finally block below, so it is released whether mapping finishes, hits a missing
            // column or throws partway through the rows.
            val _stmt: SQLiteStatement = _connection.prepare(_query)
            try {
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
