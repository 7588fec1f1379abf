/*
 * Looks up a single student row in the `alunos` table and turns it into a `StudentEntity`,
 * returning null when nothing matches. `getByCpfDigits` builds a query that strips dots, hyphens
 * and spaces from the stored `cpf` before comparing it with the caller's digits. It runs that
 * query through `performSuspending`, which lends a connection from the `RoomDatabase` to a
 * row-reading helper. `getByCpfLambda0` shows how such a helper reads a row: prepare the
 * statement, bind the one argument, resolve every column by name, read at most one row, and close
 * the statement in `finally`. Each statement lives only for one call, and nothing is shared
 * between calls except the database.
 */
package com.example.data.local

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * These suppressions only silence compiler and IDE warnings about naming and style in this class;
 * they change nothing at runtime.
 */
@Suppress(
    "ArrayInDataClass",
    "CAST_NEVER_SUCCEEDS",
    "LocalVariableName",
    "RedundantVisibilityModifier",
    "ReplaceJavaStaticMethodWithKotlinAnalog",
    "UNCHECKED_CAST",
    "UnnecessaryOptInAnnotation",
)
/**
 * Implements `StudentDao` on top of `__db`. In this class, `__db` is used only by
 * `getByCpfDigits`, which hands it to `performSuspending` to get a connection.
 */
public class StudentDao_Impl(
    private val __db: RoomDatabase,
) : StudentDao {
    /**
     * Maps the first row of `sql` to a `StudentEntity`, or returns null when the query yields no
     * rows. `sql` must contain exactly one `?` placeholder, which is filled with `cpf`. The result
     * must expose every column named below; otherwise `getColumnIndexOrThrow` throws before any
     * row is read. The caller owns `_connection`, and this method closes only the statement it
     * prepares.
     */
    private fun getByCpfLambda0(
        sql: String,
        cpf: String,
        _connection: SQLiteConnection,
    ): StudentEntity? {
        // The statement is prepared outside the `try`, so if `prepare` fails there is nothing to
        // close. Once it succeeds, the `finally` block always closes it.
        val _stmt: SQLiteStatement = _connection.prepare(sql)
        // SQLite parameters are 1-based, so the first `?` in `sql` is index 1.
        var _argIndex: Int = 1
        try {
            // The binding is exact text, and no normalization happens here. For a query like `cpf
            // = ?`, the value `123.456.789-09` matches only a row stored with that same
            // punctuation.
            _stmt.bindText(_argIndex, cpf)
            // Column positions are looked up by name rather than assumed. A query whose columns
            // come in a different order still maps correctly, but a missing or renamed column
            // throws here.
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
            // The declared type is nullable so that both branches below can assign it exactly
            // once. The no-row branch supplies the null.
            val _result: StudentEntity?
            if (_stmt.step()) {
                val _tmpId: Long
                _tmpId = _stmt.getLong(_columnIndexOfId)
                val _tmpStudentCode: String
                // Columns that the entity treats as non-null are read straight away with no
                // `isNull` check. The code therefore relies on the schema keeping these columns
                // filled.
                _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
                // Nullable text columns are tested with `isNull` first, so an SQL NULL becomes a
                // Kotlin null rather than a value produced by `getText`.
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
                // SQLite has no boolean type, so flags are stored as integers and decoded as "not
                // zero". A stored 1 or 2 gives true, and only 0 gives false.
                val _tmpLgpdAccepted: Boolean
                val _tmp: Int
                _tmp = _stmt.getLong(_columnIndexOfLgpdAccepted).toInt()
                _tmpLgpdAccepted = _tmp != 0
                // Timestamps are read as raw `Long` values with no conversion. Whatever unit was
                // written is returned as-is.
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
                // Each module (1, 2 and 3) has one non-null unlocked flag and three nullable
                // timestamps. A null timestamp means the column holds SQL NULL, and it is kept as
                // null rather than turned into 0.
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
                // The exam flag follows the same not-zero rule as the other flags. Its two
                // timestamps are nullable and stay null when unset.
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
                // Counters are stored as SQLite integers, which `getLong` reads. `toInt` then
                // narrows them to the entity's `Int` fields.
                val _tmpStudyCycle: Int
                _tmpStudyCycle = _stmt.getLong(_columnIndexOfStudyCycle).toInt()
                val _tmpFailedAttemptsInCycle: Int
                _tmpFailedAttemptsInCycle = _stmt.getLong(_columnIndexOfFailedAttemptsInCycle).toInt()
                val _tmpRequiresCourseRedo: Boolean
                val _tmp_6: Int
                _tmp_6 = _stmt.getLong(_columnIndexOfRequiresCourseRedo).toInt()
                _tmpRequiresCourseRedo = _tmp_6 != 0
                // The fields about who released the last exam are nullable, and each one is read
                // only if its column is not NULL.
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
                // `status` is kept as plain text. No check against allowed values happens here, so
                // any string in the column passes through.
                val _tmpStatus: String
                _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                val _tmpIsBlocked: Boolean
                val _tmp_7: Int
                _tmp_7 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
                _tmpIsBlocked = _tmp_7 != 0
                // The fields about the block (previous status, time, actor) are nullable and
                // decoded the same null-aware way, while `isBlocked` itself is a non-null flag.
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
                // `syncStatus` is read as raw text like `status`, without validation.
                val _tmpSyncStatus: String
                _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
                // The arguments are positional, so their order must match the `StudentEntity`
                // constructor exactly. Swapping two values of the same type, such as two `Long`
                // timestamps, would still compile and silently store data in the wrong fields.
                _result =
                    StudentEntity(_tmpId,_tmpStudentCode,_tmpPhotoPath,_tmpRemotePhotoUrl,_tmpFullName,_tmpCpf,_tmpEmail,_tmpPhone,_tmpBirthDate,_tmpInstitutionName,_tmpEcclesiasticalRole,_tmpCep,_tmpStreet,_tmpNumber,_tmpComplement,_tmpNeighborhood,_tmpCity,_tmpStateUf,_tmpUnlockPasswordHash,_tmpLgpdAccepted,_tmpLgpdAcceptedAt,_tmpEnrolledAt,_tmpActivatedAt,_tmpExpiresAt,_tmpResponsibleProfessor,_tmpModule1Unlocked,_tmpModule1StartedAt,_tmpModule1StudentCompletedAt,_tmpModule1CompletedAt,_tmpModule2Unlocked,_tmpModule2StartedAt,_tmpModule2StudentCompletedAt,_tmpModule2CompletedAt,_tmpModule3Unlocked,_tmpModule3StartedAt,_tmpModule3StudentCompletedAt,_tmpModule3CompletedAt,_tmpExamAuthorized,_tmpExamAuthorizedAt,_tmpExamWindowEndsAt,_tmpRetakeAuthorized,_tmpStudyCycle,_tmpFailedAttemptsInCycle,_tmpRequiresCourseRedo,_tmpLastExamReleasedBy,_tmpLastExamReleasedAt,_tmpReleasedAttemptNumber,_tmpStatus,_tmpIsBlocked,_tmpPreviousStatusBeforeBlock,_tmpBlockedAt,_tmpBlockedBy,_tmpUpdatedAt,_tmpSyncStatus)
            } else {
                // An empty result is not an error: the method returns null, and the statement is
                // still closed by `finally`.
                _result = null
            }
            // Returning from inside `try` still runs `finally`, so the statement is closed on a
            // normal return and when a column lookup or read throws.
            return _result
        } finally {
            _stmt.close()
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
            getByCpfDigitsLambda0(_sql, cpfDigits, _connection)
        }
    }
}
