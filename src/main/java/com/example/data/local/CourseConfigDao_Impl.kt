/*
 * Persists and reads a single course-configuration row in the `configuracoes_curso` table through
 * Room. Writes go through one insert adapter, built once in `init`, that binds the entity's twenty
 * fields to an INSERT OR REPLACE statement. Reads always target the row with id 1 and come in two
 * forms: a Flow that re-runs the query whenever the table changes, and a one-shot suspend call.
 * Both read paths map columns to `CourseConfigEntity` in the same way. They look columns up by
 * name, turn SQL NULL into Kotlin null for the optional fields, and turn the stored integer flag
 * back into a Boolean.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class CourseConfigDao_Impl(
  __db: RoomDatabase,
) : CourseConfigDao {
  /**
   * Database shared by every operation here; `createFlow` also relies on it to learn when
   * `configuracoes_curso` is invalidated by a write.
   */
  private val __db: RoomDatabase

  /**
   * Created once in `init` and reused by each `upsert`, so the SQL text and the binding logic live
   * in one place.
   */
  private val __insertAdapterOfCourseConfigEntity: EntityInsertAdapter<CourseConfigEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCourseConfigEntity = object : EntityInsertAdapter<CourseConfigEntity>() {
      // The twenty `?` placeholders follow the column list in order, and `bind` must fill index N
      // with the field for the Nth column. Adding or reordering a column means changing both.
      // Because of OR REPLACE, a conflicting row, such as an existing id 1, is removed and
      // replaced instead of making the insert fail.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `configuracoes_curso` (`id`,`courseName`,`instituteName`,`passingScorePercent`,`officialWorkloadHours`,`officialWorkloadMinutes`,`validityDays`,`authorizedSignerName`,`authorizedSignerRole`,`apiBaseUrl`,`lastSyncAt`,`activeExamStartedAt`,`activeExamEndsAt`,`courseActive`,`activeCourseSessionCode`,`activeCourseProfessorEmail`,`activeCourseStartedAt`,`activeCoursePublicUrl`,`updatedAt`,`syncStatus`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binding indices are 1-based, as in SQLite. Non-null fields are bound directly, and each
      // nullable field is checked first, so a missing value is stored as SQL NULL rather than a
      // default number or empty text.
      protected override fun bind(statement: SQLiteStatement, entity: CourseConfigEntity) {
        // Int fields are widened to Long because the statement binds integers as 64-bit; the read
        // side narrows them back with `toInt`, so values that started as Int round-trip unchanged.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.courseName)
        statement.bindText(3, entity.instituteName)
        statement.bindLong(4, entity.passingScorePercent.toLong())
        statement.bindLong(5, entity.officialWorkloadHours.toLong())
        statement.bindLong(6, entity.officialWorkloadMinutes.toLong())
        statement.bindLong(7, entity.validityDays.toLong())
        statement.bindText(8, entity.authorizedSignerName)
        statement.bindText(9, entity.authorizedSignerRole)
        statement.bindText(10, entity.apiBaseUrl)
        // Same null-or-value pattern as the other optional columns. A null `lastSyncAt` becomes
        // NULL in column 11, and the readers' `isNull` check turns it back into null.
        val _tmpLastSyncAt: Long? = entity.lastSyncAt
        if (_tmpLastSyncAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpLastSyncAt)
        }
        val _tmpActiveExamStartedAt: Long? = entity.activeExamStartedAt
        if (_tmpActiveExamStartedAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpActiveExamStartedAt)
        }
        val _tmpActiveExamEndsAt: Long? = entity.activeExamEndsAt
        if (_tmpActiveExamEndsAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpActiveExamEndsAt)
        }
        // The Boolean is stored as an integer: true is written as 1 and false as 0. The readers
        // treat any nonzero value as true.
        val _tmp: Int = if (entity.courseActive) 1 else 0
        statement.bindLong(14, _tmp.toLong())
        val _tmpActiveCourseSessionCode: String? = entity.activeCourseSessionCode
        if (_tmpActiveCourseSessionCode == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpActiveCourseSessionCode)
        }
        val _tmpActiveCourseProfessorEmail: String? = entity.activeCourseProfessorEmail
        if (_tmpActiveCourseProfessorEmail == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpActiveCourseProfessorEmail)
        }
        val _tmpActiveCourseStartedAt: Long? = entity.activeCourseStartedAt
        if (_tmpActiveCourseStartedAt == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpActiveCourseStartedAt)
        }
        val _tmpActiveCoursePublicUrl: String? = entity.activeCoursePublicUrl
        if (_tmpActiveCoursePublicUrl == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpActiveCoursePublicUrl)
        }
        // `updatedAt` and `syncStatus` are non-null, so they are bound without a null check.
        statement.bindLong(19, entity.updatedAt)
        statement.bindText(20, entity.syncStatus)
      }
    }
  }

  /**
   * `performSuspending(__db, false, true)` runs the insert as a write (not read-only) inside a
   * transaction. When it commits, Room invalidates `configuracoes_curso`, which makes any active
   * `observeConfig` Flow query again and emit the new row.
   */
  public override suspend fun upsert(config: CourseConfigEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCourseConfigEntity.insert(_connection, config)
  }

  /**
   * Returns a Flow that runs the query when collected and again each time `configuracoes_curso` is
   * listed as changed. Each emission is either the mapped row with id 1 or null if that row does
   * not exist.
   */
  public override fun observeConfig(): Flow<CourseConfigEntity?> {
    // The id is fixed at 1, so only an entity upserted with id 1 is ever seen here; rows with
    // other ids are stored but never returned by this DAO.
    val _sql: String = "SELECT * FROM configuracoes_curso WHERE id = 1"
    // The array names the tables whose invalidation re-triggers the query; a write to any other
    // table produces no new emission.
    return createFlow(__db, false, arrayOf("configuracoes_curso")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are resolved by name rather than by position because `SELECT *` returns them in
        // table order. `getColumnIndexOrThrow` fails fast if the table is missing a column the
        // entity expects, for example after a schema change without a matching migration.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCourseName: Int = getColumnIndexOrThrow(_stmt, "courseName")
        val _columnIndexOfInstituteName: Int = getColumnIndexOrThrow(_stmt, "instituteName")
        val _columnIndexOfPassingScorePercent: Int = getColumnIndexOrThrow(_stmt,
            "passingScorePercent")
        val _columnIndexOfOfficialWorkloadHours: Int = getColumnIndexOrThrow(_stmt,
            "officialWorkloadHours")
        val _columnIndexOfOfficialWorkloadMinutes: Int = getColumnIndexOrThrow(_stmt,
            "officialWorkloadMinutes")
        val _columnIndexOfValidityDays: Int = getColumnIndexOrThrow(_stmt, "validityDays")
        val _columnIndexOfAuthorizedSignerName: Int = getColumnIndexOrThrow(_stmt,
            "authorizedSignerName")
        val _columnIndexOfAuthorizedSignerRole: Int = getColumnIndexOrThrow(_stmt,
            "authorizedSignerRole")
        val _columnIndexOfApiBaseUrl: Int = getColumnIndexOrThrow(_stmt, "apiBaseUrl")
        val _columnIndexOfLastSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncAt")
        val _columnIndexOfActiveExamStartedAt: Int = getColumnIndexOrThrow(_stmt, "activeExamStartedAt")
        val _columnIndexOfActiveExamEndsAt: Int = getColumnIndexOrThrow(_stmt, "activeExamEndsAt")
        val _columnIndexOfCourseActive: Int = getColumnIndexOrThrow(_stmt, "courseActive")
        val _columnIndexOfActiveCourseSessionCode: Int = getColumnIndexOrThrow(_stmt, "activeCourseSessionCode")
        val _columnIndexOfActiveCourseProfessorEmail: Int = getColumnIndexOrThrow(_stmt,
            "activeCourseProfessorEmail")
        val _columnIndexOfActiveCourseStartedAt: Int = getColumnIndexOrThrow(_stmt, "activeCourseStartedAt")
        val _columnIndexOfActiveCoursePublicUrl: Int = getColumnIndexOrThrow(_stmt, "activeCoursePublicUrl")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _result: CourseConfigEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          // Narrowing to Int keeps the low 32 bits; values written through `bind` came from Int
          // fields, so they fit.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpCourseName: String
          _tmpCourseName = _stmt.getText(_columnIndexOfCourseName)
          val _tmpInstituteName: String
          _tmpInstituteName = _stmt.getText(_columnIndexOfInstituteName)
          val _tmpPassingScorePercent: Int
          _tmpPassingScorePercent = _stmt.getLong(_columnIndexOfPassingScorePercent).toInt()
          val _tmpOfficialWorkloadHours: Int
          _tmpOfficialWorkloadHours = _stmt.getLong(_columnIndexOfOfficialWorkloadHours).toInt()
          val _tmpOfficialWorkloadMinutes: Int
          _tmpOfficialWorkloadMinutes = _stmt.getLong(_columnIndexOfOfficialWorkloadMinutes).toInt()
          val _tmpValidityDays: Int
          _tmpValidityDays = _stmt.getLong(_columnIndexOfValidityDays).toInt()
          val _tmpAuthorizedSignerName: String
          _tmpAuthorizedSignerName = _stmt.getText(_columnIndexOfAuthorizedSignerName)
          val _tmpAuthorizedSignerRole: String
          _tmpAuthorizedSignerRole = _stmt.getText(_columnIndexOfAuthorizedSignerRole)
          val _tmpApiBaseUrl: String
          _tmpApiBaseUrl = _stmt.getText(_columnIndexOfApiBaseUrl)
          val _tmpLastSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncAt)) {
            _tmpLastSyncAt = null
          } else {
            _tmpLastSyncAt = _stmt.getLong(_columnIndexOfLastSyncAt)
          }
          val _tmpActiveExamStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfActiveExamStartedAt)) {
            _tmpActiveExamStartedAt = null
          } else {
            _tmpActiveExamStartedAt = _stmt.getLong(_columnIndexOfActiveExamStartedAt)
          }
          val _tmpActiveExamEndsAt: Long?
          if (_stmt.isNull(_columnIndexOfActiveExamEndsAt)) {
            _tmpActiveExamEndsAt = null
          } else {
            _tmpActiveExamEndsAt = _stmt.getLong(_columnIndexOfActiveExamEndsAt)
          }
          val _tmpCourseActive: Boolean
          val _tmp: Int
          // Any nonzero stored value maps to true: 1 gives true, 0 gives false, matching the 1/0
          // that `bind` writes.
          _tmp = _stmt.getLong(_columnIndexOfCourseActive).toInt()
          _tmpCourseActive = _tmp != 0
          val _tmpActiveCourseSessionCode: String?
          if (_stmt.isNull(_columnIndexOfActiveCourseSessionCode)) {
            _tmpActiveCourseSessionCode = null
          } else {
            _tmpActiveCourseSessionCode = _stmt.getText(_columnIndexOfActiveCourseSessionCode)
          }
          val _tmpActiveCourseProfessorEmail: String?
          if (_stmt.isNull(_columnIndexOfActiveCourseProfessorEmail)) {
            _tmpActiveCourseProfessorEmail = null
          } else {
            _tmpActiveCourseProfessorEmail = _stmt.getText(_columnIndexOfActiveCourseProfessorEmail)
          }
          val _tmpActiveCourseStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfActiveCourseStartedAt)) {
            _tmpActiveCourseStartedAt = null
          } else {
            _tmpActiveCourseStartedAt = _stmt.getLong(_columnIndexOfActiveCourseStartedAt)
          }
          val _tmpActiveCoursePublicUrl: String?
          if (_stmt.isNull(_columnIndexOfActiveCoursePublicUrl)) {
            _tmpActiveCoursePublicUrl = null
          } else {
            _tmpActiveCoursePublicUrl = _stmt.getText(_columnIndexOfActiveCoursePublicUrl)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          // Arguments are positional and must follow the order of the `CourseConfigEntity`
          // constructor parameters; swapping two fields of the same type would compile but store
          // values in the wrong places.
          _result = CourseConfigEntity(_tmpId,_tmpCourseName,_tmpInstituteName,_tmpPassingScorePercent,_tmpOfficialWorkloadHours,_tmpOfficialWorkloadMinutes,_tmpValidityDays,_tmpAuthorizedSignerName,_tmpAuthorizedSignerRole,_tmpApiBaseUrl,_tmpLastSyncAt,_tmpActiveExamStartedAt,_tmpActiveExamEndsAt,_tmpCourseActive,_tmpActiveCourseSessionCode,_tmpActiveCourseProfessorEmail,_tmpActiveCourseStartedAt,_tmpActiveCoursePublicUrl,_tmpUpdatedAt,_tmpSyncStatus)
        } else {
          // Reached when no row has id 1, such as before the first `upsert`. Collectors then
          // receive null rather than an error.
          _result = null
        }
        // The mapped entity or null is what the Flow emits for this run of the query.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of the row with id 1 using the same column mapping as `observeConfig`; returns
   * null when the row is absent. It does not register for invalidation, so later writes are not
   * reflected in the returned value.
   */
  public override suspend fun getConfig(): CourseConfigEntity? {
    val _sql: String = "SELECT * FROM configuracoes_curso WHERE id = 1"
    // `performSuspending(__db, true, false)` runs the block on a read-only connection outside a
    // transaction, because a single SELECT needs neither a write lock nor atomicity across
    // statements.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Same name-based lookup as in `observeConfig`; a missing column throws before any row is
        // read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCourseName: Int = getColumnIndexOrThrow(_stmt, "courseName")
        val _columnIndexOfInstituteName: Int = getColumnIndexOrThrow(_stmt, "instituteName")
        val _columnIndexOfPassingScorePercent: Int = getColumnIndexOrThrow(_stmt,
            "passingScorePercent")
        val _columnIndexOfOfficialWorkloadHours: Int = getColumnIndexOrThrow(_stmt,
            "officialWorkloadHours")
        val _columnIndexOfOfficialWorkloadMinutes: Int = getColumnIndexOrThrow(_stmt,
            "officialWorkloadMinutes")
        val _columnIndexOfValidityDays: Int = getColumnIndexOrThrow(_stmt, "validityDays")
        val _columnIndexOfAuthorizedSignerName: Int = getColumnIndexOrThrow(_stmt,
            "authorizedSignerName")
        val _columnIndexOfAuthorizedSignerRole: Int = getColumnIndexOrThrow(_stmt,
            "authorizedSignerRole")
        val _columnIndexOfApiBaseUrl: Int = getColumnIndexOrThrow(_stmt, "apiBaseUrl")
        val _columnIndexOfLastSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncAt")
        val _columnIndexOfActiveExamStartedAt: Int = getColumnIndexOrThrow(_stmt, "activeExamStartedAt")
        val _columnIndexOfActiveExamEndsAt: Int = getColumnIndexOrThrow(_stmt, "activeExamEndsAt")
        val _columnIndexOfCourseActive: Int = getColumnIndexOrThrow(_stmt, "courseActive")
        val _columnIndexOfActiveCourseSessionCode: Int = getColumnIndexOrThrow(_stmt, "activeCourseSessionCode")
        val _columnIndexOfActiveCourseProfessorEmail: Int = getColumnIndexOrThrow(_stmt,
            "activeCourseProfessorEmail")
        val _columnIndexOfActiveCourseStartedAt: Int = getColumnIndexOrThrow(_stmt, "activeCourseStartedAt")
        val _columnIndexOfActiveCoursePublicUrl: Int = getColumnIndexOrThrow(_stmt, "activeCoursePublicUrl")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _result: CourseConfigEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpCourseName: String
          _tmpCourseName = _stmt.getText(_columnIndexOfCourseName)
          val _tmpInstituteName: String
          _tmpInstituteName = _stmt.getText(_columnIndexOfInstituteName)
          val _tmpPassingScorePercent: Int
          _tmpPassingScorePercent = _stmt.getLong(_columnIndexOfPassingScorePercent).toInt()
          val _tmpOfficialWorkloadHours: Int
          _tmpOfficialWorkloadHours = _stmt.getLong(_columnIndexOfOfficialWorkloadHours).toInt()
          val _tmpOfficialWorkloadMinutes: Int
          _tmpOfficialWorkloadMinutes = _stmt.getLong(_columnIndexOfOfficialWorkloadMinutes).toInt()
          val _tmpValidityDays: Int
          _tmpValidityDays = _stmt.getLong(_columnIndexOfValidityDays).toInt()
          val _tmpAuthorizedSignerName: String
          _tmpAuthorizedSignerName = _stmt.getText(_columnIndexOfAuthorizedSignerName)
          val _tmpAuthorizedSignerRole: String
          _tmpAuthorizedSignerRole = _stmt.getText(_columnIndexOfAuthorizedSignerRole)
          val _tmpApiBaseUrl: String
          _tmpApiBaseUrl = _stmt.getText(_columnIndexOfApiBaseUrl)
          val _tmpLastSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncAt)) {
            _tmpLastSyncAt = null
          } else {
            _tmpLastSyncAt = _stmt.getLong(_columnIndexOfLastSyncAt)
          }
          val _tmpActiveExamStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfActiveExamStartedAt)) {
            _tmpActiveExamStartedAt = null
          } else {
            _tmpActiveExamStartedAt = _stmt.getLong(_columnIndexOfActiveExamStartedAt)
          }
          val _tmpActiveExamEndsAt: Long?
          if (_stmt.isNull(_columnIndexOfActiveExamEndsAt)) {
            _tmpActiveExamEndsAt = null
          } else {
            _tmpActiveExamEndsAt = _stmt.getLong(_columnIndexOfActiveExamEndsAt)
          }
          val _tmpCourseActive: Boolean
          val _tmp: Int
          // Stored 1 or 0 becomes true or false; any nonzero value counts as true.
          _tmp = _stmt.getLong(_columnIndexOfCourseActive).toInt()
          _tmpCourseActive = _tmp != 0
          val _tmpActiveCourseSessionCode: String?
          if (_stmt.isNull(_columnIndexOfActiveCourseSessionCode)) {
            _tmpActiveCourseSessionCode = null
          } else {
            _tmpActiveCourseSessionCode = _stmt.getText(_columnIndexOfActiveCourseSessionCode)
          }
          val _tmpActiveCourseProfessorEmail: String?
          if (_stmt.isNull(_columnIndexOfActiveCourseProfessorEmail)) {
            _tmpActiveCourseProfessorEmail = null
          } else {
            _tmpActiveCourseProfessorEmail = _stmt.getText(_columnIndexOfActiveCourseProfessorEmail)
          }
          val _tmpActiveCourseStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfActiveCourseStartedAt)) {
            _tmpActiveCourseStartedAt = null
          } else {
            _tmpActiveCourseStartedAt = _stmt.getLong(_columnIndexOfActiveCourseStartedAt)
          }
          val _tmpActiveCoursePublicUrl: String?
          if (_stmt.isNull(_columnIndexOfActiveCoursePublicUrl)) {
            _tmpActiveCoursePublicUrl = null
          } else {
            _tmpActiveCoursePublicUrl = _stmt.getText(_columnIndexOfActiveCoursePublicUrl)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          // Constructor order must match the entity's parameters, exactly as in `observeConfig`;
          // both copies need to change together when the entity changes.
          _result = CourseConfigEntity(_tmpId,_tmpCourseName,_tmpInstituteName,_tmpPassingScorePercent,_tmpOfficialWorkloadHours,_tmpOfficialWorkloadMinutes,_tmpValidityDays,_tmpAuthorizedSignerName,_tmpAuthorizedSignerRole,_tmpApiBaseUrl,_tmpLastSyncAt,_tmpActiveExamStartedAt,_tmpActiveExamEndsAt,_tmpCourseActive,_tmpActiveCourseSessionCode,_tmpActiveCourseProfessorEmail,_tmpActiveCourseStartedAt,_tmpActiveCoursePublicUrl,_tmpUpdatedAt,_tmpSyncStatus)
        } else {
          // No row with id 1 yet, so the caller gets null.
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every field maps directly to an SQLite integer or text value, so no type
     * converters are needed to read or write this entity.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
