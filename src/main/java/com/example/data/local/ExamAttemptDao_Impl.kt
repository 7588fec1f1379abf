package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room-backed implementation of ExamAttemptDao over the tentativas_provas table. Writes go through
 * two adapters that init prepares once and every call reuses. Each read prepares a statement per
 * call, finds column positions by name, maps each row into an ExamAttemptEntity with the same
 * seventeen-field recipe, and closes the statement in finally. The suspending methods run on a
 * connection obtained through performSuspending. The two observe methods return Flows built by
 * createFlow, which run their query again whenever the table changes.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class ExamAttemptDao_Impl(
  __db: RoomDatabase,
) : ExamAttemptDao {
  /**
   * Database handle shared by every method; connections, transactions and table change tracking
   * all come from it.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init, so its statement text and binding order stay fixed for the life of this
   * object.
   */
  private val __insertAdapterOfExamAttemptEntity: EntityInsertAdapter<ExamAttemptEntity>

  /**
   * Used only by update; it rewrites every column of the row whose id matches the entity's id.
   */
  private val __updateAdapterOfExamAttemptEntity: EntityDeleteOrUpdateAdapter<ExamAttemptEntity>
  /**
   * The adapters are assigned here before any method can run, so every write reuses the same
   * prepared query text.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfExamAttemptEntity = object : EntityInsertAdapter<ExamAttemptEntity>() {
      // The column list and the seventeen placeholders must stay in the same order as the bind
      // calls below. nullif(?, 0) turns an id of 0 into NULL, so the database assigns a new key.
      // Any other id is written as given, and with OR REPLACE a row already holding that id is
      // replaced instead of raising a conflict. Example: id 0 gets a fresh key such as 12, while
      // id 5 overwrites row 5.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `tentativas_provas` (`id`,`studentId`,`studentCode`,`studentNameSnapshot`,`attemptNumber`,`startedAt`,`finishedAt`,`durationSeconds`,`totalQuestions`,`correctCount`,`wrongCount`,`scorePercent`,`passingThresholdUsed`,`approved`,`answersSummaryJson`,`updatedAt`,`syncStatus`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds parameters 1 to 17 by position, starting at 1. Adding a column means adding it both
      // to the query string and here at the matching position.
      protected override fun bind(statement: SQLiteStatement, entity: ExamAttemptEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.studentId)
        statement.bindText(3, entity.studentCode)
        statement.bindText(4, entity.studentNameSnapshot)
        // Int fields widen to Long without loss, because SQLite stores integers as 64-bit values.
        statement.bindLong(5, entity.attemptNumber.toLong())
        statement.bindLong(6, entity.startedAt)
        statement.bindLong(7, entity.finishedAt)
        statement.bindLong(8, entity.durationSeconds)
        statement.bindLong(9, entity.totalQuestions.toLong())
        statement.bindLong(10, entity.correctCount.toLong())
        statement.bindLong(11, entity.wrongCount.toLong())
        statement.bindLong(12, entity.scorePercent.toLong())
        statement.bindLong(13, entity.passingThresholdUsed.toLong())
        // The Boolean is stored as 1 or 0, which matches the readers below: they treat any nonzero
        // value as true.
        val _tmp: Int = if (entity.approved) 1 else 0
        statement.bindLong(14, _tmp.toLong())
        // Text fields use bindText; the entity declares them as non-null Strings.
        statement.bindText(15, entity.answersSummaryJson)
        statement.bindLong(16, entity.updatedAt)
        statement.bindText(17, entity.syncStatus)
      }
    }
    this.__updateAdapterOfExamAttemptEntity = object : EntityDeleteOrUpdateAdapter<ExamAttemptEntity>() {
      // Sets the same seventeen columns as the insert, plus an eighteenth placeholder for the
      // WHERE key. OR ABORT makes a constraint violation fail the statement and undo its own
      // changes. If no row has the given id, nothing changes and no error is raised.
      protected override fun createQuery(): String = "UPDATE OR ABORT `tentativas_provas` SET `id` = ?,`studentId` = ?,`studentCode` = ?,`studentNameSnapshot` = ?,`attemptNumber` = ?,`startedAt` = ?,`finishedAt` = ?,`durationSeconds` = ?,`totalQuestions` = ?,`correctCount` = ?,`wrongCount` = ?,`scorePercent` = ?,`passingThresholdUsed` = ?,`approved` = ?,`answersSummaryJson` = ?,`updatedAt` = ?,`syncStatus` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ExamAttemptEntity) {
        // Parameter 1 writes the id back into the SET clause; parameter 18 below selects the row.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.studentId)
        statement.bindText(3, entity.studentCode)
        statement.bindText(4, entity.studentNameSnapshot)
        statement.bindLong(5, entity.attemptNumber.toLong())
        statement.bindLong(6, entity.startedAt)
        statement.bindLong(7, entity.finishedAt)
        statement.bindLong(8, entity.durationSeconds)
        statement.bindLong(9, entity.totalQuestions.toLong())
        statement.bindLong(10, entity.correctCount.toLong())
        statement.bindLong(11, entity.wrongCount.toLong())
        statement.bindLong(12, entity.scorePercent.toLong())
        statement.bindLong(13, entity.passingThresholdUsed.toLong())
        val _tmp: Int = if (entity.approved) 1 else 0
        statement.bindLong(14, _tmp.toLong())
        statement.bindText(15, entity.answersSummaryJson)
        statement.bindLong(16, entity.updatedAt)
        statement.bindText(17, entity.syncStatus)
        // Parameter 18 feeds the WHERE clause. Parameter 1 receives the same id, so update never
        // changes the key of a row.
        statement.bindLong(18, entity.id)
      }
    }
  }

  /**
   * Runs as a write (second argument false) inside a transaction (third argument true). It returns
   * the rowid of the inserted row, so an entity with id 0 gives the caller the key the database
   * just assigned.
   */
  public override suspend fun insert(attempt: ExamAttemptEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfExamAttemptEntity.insertAndReturnId(_connection, attempt)
    _result
  }

  /**
   * Uses the same write-in-transaction mode as insert. The row count from handle is dropped, so
   * callers cannot tell whether any row matched.
   */
  public override suspend fun update(attempt: ExamAttemptEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfExamAttemptEntity.handle(_connection, attempt)
  }

  /**
   * Emits the full table as a list, with the newest finishedAt first; rows with equal finishedAt
   * come out in no defined order.
   */
  public override fun observeAll(): Flow<List<ExamAttemptEntity>> {
    val _sql: String = "SELECT * FROM tentativas_provas ORDER BY finishedAt DESC"
    // The table-name array tells Room which table to watch. Each committed write to
    // tentativas_provas, including insert, update and deleteByStudent here, makes the block run
    // again and emit a fresh list. The false argument means the query is not wrapped in a
    // transaction.
    return createFlow(__db, false, arrayOf("tentativas_provas")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are looked up by name because SELECT * returns columns in table order, which
        // need not match the entity. Each lookup throws if the column is missing from the result,
        // so the query fails before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfStudentCode: Int = getColumnIndexOrThrow(_stmt, "studentCode")
        val _columnIndexOfStudentNameSnapshot: Int = getColumnIndexOrThrow(_stmt, "studentNameSnapshot")
        val _columnIndexOfAttemptNumber: Int = getColumnIndexOrThrow(_stmt, "attemptNumber")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfTotalQuestions: Int = getColumnIndexOrThrow(_stmt, "totalQuestions")
        val _columnIndexOfCorrectCount: Int = getColumnIndexOrThrow(_stmt, "correctCount")
        val _columnIndexOfWrongCount: Int = getColumnIndexOrThrow(_stmt, "wrongCount")
        val _columnIndexOfScorePercent: Int = getColumnIndexOrThrow(_stmt, "scorePercent")
        val _columnIndexOfPassingThresholdUsed: Int = getColumnIndexOrThrow(_stmt, "passingThresholdUsed")
        val _columnIndexOfApproved: Int = getColumnIndexOrThrow(_stmt, "approved")
        val _columnIndexOfAnswersSummaryJson: Int = getColumnIndexOrThrow(_stmt, "answersSummaryJson")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        // An empty table yields an empty list, never null.
        val _result: MutableList<ExamAttemptEntity> = mutableListOf()
        // Each step() call advances one row and returns false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: ExamAttemptEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStudentId: Long
          _tmpStudentId = _stmt.getLong(_columnIndexOfStudentId)
          val _tmpStudentCode: String
          _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
          val _tmpStudentNameSnapshot: String
          _tmpStudentNameSnapshot = _stmt.getText(_columnIndexOfStudentNameSnapshot)
          val _tmpAttemptNumber: Int
          // Stored integers are read as Long and narrowed with toInt(), which keeps only the low
          // 32 bits. Values written through the adapters above came from Int fields and fit.
          _tmpAttemptNumber = _stmt.getLong(_columnIndexOfAttemptNumber).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpTotalQuestions: Int
          _tmpTotalQuestions = _stmt.getLong(_columnIndexOfTotalQuestions).toInt()
          val _tmpCorrectCount: Int
          _tmpCorrectCount = _stmt.getLong(_columnIndexOfCorrectCount).toInt()
          val _tmpWrongCount: Int
          _tmpWrongCount = _stmt.getLong(_columnIndexOfWrongCount).toInt()
          val _tmpScorePercent: Int
          _tmpScorePercent = _stmt.getLong(_columnIndexOfScorePercent).toInt()
          val _tmpPassingThresholdUsed: Int
          _tmpPassingThresholdUsed = _stmt.getLong(_columnIndexOfPassingThresholdUsed).toInt()
          val _tmpApproved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfApproved).toInt()
          // Any nonzero stored value reads as true: 1 or 2 give true, 0 gives false.
          _tmpApproved = _tmp != 0
          val _tmpAnswersSummaryJson: String
          _tmpAnswersSummaryJson = _stmt.getText(_columnIndexOfAnswersSummaryJson)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          // Constructor arguments are positional, so they must follow the entity's parameter
          // order, not the column order of the query.
          _item = ExamAttemptEntity(_tmpId,_tmpStudentId,_tmpStudentCode,_tmpStudentNameSnapshot,_tmpAttemptNumber,_tmpStartedAt,_tmpFinishedAt,_tmpDurationSeconds,_tmpTotalQuestions,_tmpCorrectCount,_tmpWrongCount,_tmpScorePercent,_tmpPassingThresholdUsed,_tmpApproved,_tmpAnswersSummaryJson,_tmpUpdatedAt,_tmpSyncStatus)
          _result.add(_item)
        }
        // The list returned from this block becomes one Flow emission.
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a row
        // read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Works like observeAll but keeps one student's rows, ordered by attemptNumber with the highest
   * first. It re-emits on any write to the table, even writes that touch other students.
   */
  public override fun observeByStudent(studentId: Long): Flow<List<ExamAttemptEntity>> {
    val _sql: String = "SELECT * FROM tentativas_provas WHERE studentId = ? ORDER BY attemptNumber DESC"
    return createFlow(__db, false, arrayOf("tentativas_provas")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholder positions start at 1; the single ? in the query takes studentId.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, studentId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfStudentCode: Int = getColumnIndexOrThrow(_stmt, "studentCode")
        val _columnIndexOfStudentNameSnapshot: Int = getColumnIndexOrThrow(_stmt, "studentNameSnapshot")
        val _columnIndexOfAttemptNumber: Int = getColumnIndexOrThrow(_stmt, "attemptNumber")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfTotalQuestions: Int = getColumnIndexOrThrow(_stmt, "totalQuestions")
        val _columnIndexOfCorrectCount: Int = getColumnIndexOrThrow(_stmt, "correctCount")
        val _columnIndexOfWrongCount: Int = getColumnIndexOrThrow(_stmt, "wrongCount")
        val _columnIndexOfScorePercent: Int = getColumnIndexOrThrow(_stmt, "scorePercent")
        val _columnIndexOfPassingThresholdUsed: Int = getColumnIndexOrThrow(_stmt, "passingThresholdUsed")
        val _columnIndexOfApproved: Int = getColumnIndexOrThrow(_stmt, "approved")
        val _columnIndexOfAnswersSummaryJson: Int = getColumnIndexOrThrow(_stmt, "answersSummaryJson")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _result: MutableList<ExamAttemptEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExamAttemptEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStudentId: Long
          _tmpStudentId = _stmt.getLong(_columnIndexOfStudentId)
          val _tmpStudentCode: String
          _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
          val _tmpStudentNameSnapshot: String
          _tmpStudentNameSnapshot = _stmt.getText(_columnIndexOfStudentNameSnapshot)
          val _tmpAttemptNumber: Int
          _tmpAttemptNumber = _stmt.getLong(_columnIndexOfAttemptNumber).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpTotalQuestions: Int
          _tmpTotalQuestions = _stmt.getLong(_columnIndexOfTotalQuestions).toInt()
          val _tmpCorrectCount: Int
          _tmpCorrectCount = _stmt.getLong(_columnIndexOfCorrectCount).toInt()
          val _tmpWrongCount: Int
          _tmpWrongCount = _stmt.getLong(_columnIndexOfWrongCount).toInt()
          val _tmpScorePercent: Int
          _tmpScorePercent = _stmt.getLong(_columnIndexOfScorePercent).toInt()
          val _tmpPassingThresholdUsed: Int
          _tmpPassingThresholdUsed = _stmt.getLong(_columnIndexOfPassingThresholdUsed).toInt()
          val _tmpApproved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfApproved).toInt()
          _tmpApproved = _tmp != 0
          val _tmpAnswersSummaryJson: String
          _tmpAnswersSummaryJson = _stmt.getText(_columnIndexOfAnswersSummaryJson)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          _item = ExamAttemptEntity(_tmpId,_tmpStudentId,_tmpStudentCode,_tmpStudentNameSnapshot,_tmpAttemptNumber,_tmpStartedAt,_tmpFinishedAt,_tmpDurationSeconds,_tmpTotalQuestions,_tmpCorrectCount,_tmpWrongCount,_tmpScorePercent,_tmpPassingThresholdUsed,_tmpApproved,_tmpAnswersSummaryJson,_tmpUpdatedAt,_tmpSyncStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart to observeByStudent with the same query and ordering; it returns an empty
   * list when the student has no attempts.
   */
  public override suspend fun getByStudent(studentId: Long): List<ExamAttemptEntity> {
    val _sql: String = "SELECT * FROM tentativas_provas WHERE studentId = ? ORDER BY attemptNumber DESC"
    // Runs read-only (true) and without a transaction (false), so this read stays off the write
    // path that insert and update use.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, studentId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfStudentCode: Int = getColumnIndexOrThrow(_stmt, "studentCode")
        val _columnIndexOfStudentNameSnapshot: Int = getColumnIndexOrThrow(_stmt, "studentNameSnapshot")
        val _columnIndexOfAttemptNumber: Int = getColumnIndexOrThrow(_stmt, "attemptNumber")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfTotalQuestions: Int = getColumnIndexOrThrow(_stmt, "totalQuestions")
        val _columnIndexOfCorrectCount: Int = getColumnIndexOrThrow(_stmt, "correctCount")
        val _columnIndexOfWrongCount: Int = getColumnIndexOrThrow(_stmt, "wrongCount")
        val _columnIndexOfScorePercent: Int = getColumnIndexOrThrow(_stmt, "scorePercent")
        val _columnIndexOfPassingThresholdUsed: Int = getColumnIndexOrThrow(_stmt, "passingThresholdUsed")
        val _columnIndexOfApproved: Int = getColumnIndexOrThrow(_stmt, "approved")
        val _columnIndexOfAnswersSummaryJson: Int = getColumnIndexOrThrow(_stmt, "answersSummaryJson")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _result: MutableList<ExamAttemptEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExamAttemptEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStudentId: Long
          _tmpStudentId = _stmt.getLong(_columnIndexOfStudentId)
          val _tmpStudentCode: String
          _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
          val _tmpStudentNameSnapshot: String
          _tmpStudentNameSnapshot = _stmt.getText(_columnIndexOfStudentNameSnapshot)
          val _tmpAttemptNumber: Int
          _tmpAttemptNumber = _stmt.getLong(_columnIndexOfAttemptNumber).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpTotalQuestions: Int
          _tmpTotalQuestions = _stmt.getLong(_columnIndexOfTotalQuestions).toInt()
          val _tmpCorrectCount: Int
          _tmpCorrectCount = _stmt.getLong(_columnIndexOfCorrectCount).toInt()
          val _tmpWrongCount: Int
          _tmpWrongCount = _stmt.getLong(_columnIndexOfWrongCount).toInt()
          val _tmpScorePercent: Int
          _tmpScorePercent = _stmt.getLong(_columnIndexOfScorePercent).toInt()
          val _tmpPassingThresholdUsed: Int
          _tmpPassingThresholdUsed = _stmt.getLong(_columnIndexOfPassingThresholdUsed).toInt()
          val _tmpApproved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfApproved).toInt()
          _tmpApproved = _tmp != 0
          val _tmpAnswersSummaryJson: String
          _tmpAnswersSummaryJson = _stmt.getText(_columnIndexOfAnswersSummaryJson)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          _item = ExamAttemptEntity(_tmpId,_tmpStudentId,_tmpStudentCode,_tmpStudentNameSnapshot,_tmpAttemptNumber,_tmpStartedAt,_tmpFinishedAt,_tmpDurationSeconds,_tmpTotalQuestions,_tmpCorrectCount,_tmpWrongCount,_tmpScorePercent,_tmpPassingThresholdUsed,_tmpApproved,_tmpAnswersSummaryJson,_tmpUpdatedAt,_tmpSyncStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one attempt by student and attempt number and returns null when no row matches.
   */
  public override suspend fun getByStudentAndAttempt(studentId: Long, attemptNumber: Int):
      ExamAttemptEntity? {
    // With LIMIT 1, if several rows share the same studentId and attemptNumber, only one comes
    // back, and the query does not define which.
    val _sql: String = "SELECT * FROM tentativas_provas WHERE studentId = ? AND attemptNumber = ? LIMIT 1"
    // Read-only and outside a transaction, like the other one-shot reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, studentId)
        _argIndex = 2
        // The second placeholder takes attemptNumber widened to Long.
        _stmt.bindLong(_argIndex, attemptNumber.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfStudentCode: Int = getColumnIndexOrThrow(_stmt, "studentCode")
        val _columnIndexOfStudentNameSnapshot: Int = getColumnIndexOrThrow(_stmt, "studentNameSnapshot")
        val _columnIndexOfAttemptNumber: Int = getColumnIndexOrThrow(_stmt, "attemptNumber")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfTotalQuestions: Int = getColumnIndexOrThrow(_stmt, "totalQuestions")
        val _columnIndexOfCorrectCount: Int = getColumnIndexOrThrow(_stmt, "correctCount")
        val _columnIndexOfWrongCount: Int = getColumnIndexOrThrow(_stmt, "wrongCount")
        val _columnIndexOfScorePercent: Int = getColumnIndexOrThrow(_stmt, "scorePercent")
        val _columnIndexOfPassingThresholdUsed: Int = getColumnIndexOrThrow(_stmt, "passingThresholdUsed")
        val _columnIndexOfApproved: Int = getColumnIndexOrThrow(_stmt, "approved")
        val _columnIndexOfAnswersSummaryJson: Int = getColumnIndexOrThrow(_stmt, "answersSummaryJson")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        // Assigned exactly once in either branch; only the first row is read, since the query
        // returns at most one.
        val _result: ExamAttemptEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStudentId: Long
          _tmpStudentId = _stmt.getLong(_columnIndexOfStudentId)
          val _tmpStudentCode: String
          _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
          val _tmpStudentNameSnapshot: String
          _tmpStudentNameSnapshot = _stmt.getText(_columnIndexOfStudentNameSnapshot)
          val _tmpAttemptNumber: Int
          _tmpAttemptNumber = _stmt.getLong(_columnIndexOfAttemptNumber).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpTotalQuestions: Int
          _tmpTotalQuestions = _stmt.getLong(_columnIndexOfTotalQuestions).toInt()
          val _tmpCorrectCount: Int
          _tmpCorrectCount = _stmt.getLong(_columnIndexOfCorrectCount).toInt()
          val _tmpWrongCount: Int
          _tmpWrongCount = _stmt.getLong(_columnIndexOfWrongCount).toInt()
          val _tmpScorePercent: Int
          _tmpScorePercent = _stmt.getLong(_columnIndexOfScorePercent).toInt()
          val _tmpPassingThresholdUsed: Int
          _tmpPassingThresholdUsed = _stmt.getLong(_columnIndexOfPassingThresholdUsed).toInt()
          val _tmpApproved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfApproved).toInt()
          _tmpApproved = _tmp != 0
          val _tmpAnswersSummaryJson: String
          _tmpAnswersSummaryJson = _stmt.getText(_columnIndexOfAnswersSummaryJson)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          _result = ExamAttemptEntity(_tmpId,_tmpStudentId,_tmpStudentCode,_tmpStudentNameSnapshot,_tmpAttemptNumber,_tmpStartedAt,_tmpFinishedAt,_tmpDurationSeconds,_tmpTotalQuestions,_tmpCorrectCount,_tmpWrongCount,_tmpScorePercent,_tmpPassingThresholdUsed,_tmpApproved,_tmpAnswersSummaryJson,_tmpUpdatedAt,_tmpSyncStatus)
        } else {
          // A missing row leaves the result null instead of throwing.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Collects every attempt whose syncStatus is anything other than the literal SYNCED, in no
   * particular order.
   */
  public override suspend fun getPendingSync(): List<ExamAttemptEntity> {
    // Example: rows holding 'PENDING' or 'FAILED' match, while 'SYNCED' does not. Under SQL rules
    // a NULL syncStatus compares as unknown, so such a row would not be returned either.
    val _sql: String = "SELECT * FROM tentativas_provas WHERE syncStatus != 'SYNCED'"
    // The result is a snapshot taken once; unlike the observe methods, it does not update as rows
    // change.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfStudentCode: Int = getColumnIndexOrThrow(_stmt, "studentCode")
        val _columnIndexOfStudentNameSnapshot: Int = getColumnIndexOrThrow(_stmt, "studentNameSnapshot")
        val _columnIndexOfAttemptNumber: Int = getColumnIndexOrThrow(_stmt, "attemptNumber")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfTotalQuestions: Int = getColumnIndexOrThrow(_stmt, "totalQuestions")
        val _columnIndexOfCorrectCount: Int = getColumnIndexOrThrow(_stmt, "correctCount")
        val _columnIndexOfWrongCount: Int = getColumnIndexOrThrow(_stmt, "wrongCount")
        val _columnIndexOfScorePercent: Int = getColumnIndexOrThrow(_stmt, "scorePercent")
        val _columnIndexOfPassingThresholdUsed: Int = getColumnIndexOrThrow(_stmt, "passingThresholdUsed")
        val _columnIndexOfApproved: Int = getColumnIndexOrThrow(_stmt, "approved")
        val _columnIndexOfAnswersSummaryJson: Int = getColumnIndexOrThrow(_stmt, "answersSummaryJson")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _result: MutableList<ExamAttemptEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExamAttemptEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStudentId: Long
          _tmpStudentId = _stmt.getLong(_columnIndexOfStudentId)
          val _tmpStudentCode: String
          _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
          val _tmpStudentNameSnapshot: String
          _tmpStudentNameSnapshot = _stmt.getText(_columnIndexOfStudentNameSnapshot)
          val _tmpAttemptNumber: Int
          _tmpAttemptNumber = _stmt.getLong(_columnIndexOfAttemptNumber).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpTotalQuestions: Int
          _tmpTotalQuestions = _stmt.getLong(_columnIndexOfTotalQuestions).toInt()
          val _tmpCorrectCount: Int
          _tmpCorrectCount = _stmt.getLong(_columnIndexOfCorrectCount).toInt()
          val _tmpWrongCount: Int
          _tmpWrongCount = _stmt.getLong(_columnIndexOfWrongCount).toInt()
          val _tmpScorePercent: Int
          _tmpScorePercent = _stmt.getLong(_columnIndexOfScorePercent).toInt()
          val _tmpPassingThresholdUsed: Int
          _tmpPassingThresholdUsed = _stmt.getLong(_columnIndexOfPassingThresholdUsed).toInt()
          val _tmpApproved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfApproved).toInt()
          _tmpApproved = _tmp != 0
          val _tmpAnswersSummaryJson: String
          _tmpAnswersSummaryJson = _stmt.getText(_columnIndexOfAnswersSummaryJson)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          _item = ExamAttemptEntity(_tmpId,_tmpStudentId,_tmpStudentCode,_tmpStudentNameSnapshot,_tmpAttemptNumber,_tmpStartedAt,_tmpFinishedAt,_tmpDurationSeconds,_tmpTotalQuestions,_tmpCorrectCount,_tmpWrongCount,_tmpScorePercent,_tmpPassingThresholdUsed,_tmpApproved,_tmpAnswersSummaryJson,_tmpUpdatedAt,_tmpSyncStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every attempt for the given student in one statement; a student with no rows is not an
   * error.
   */
  public override suspend fun deleteByStudent(studentId: Long): Unit {
    val _sql: String = "DELETE FROM tentativas_provas WHERE studentId = ?"
    // Uses the same write-in-transaction mode as insert and update, so the Flows from observeAll
    // and observeByStudent run again once the delete commits.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, studentId)
        // A single step() executes the DELETE; its result is not checked and the number of deleted
        // rows is not reported.
        _stmt.step()
      } finally {
        // The statement is closed whether or not the delete succeeds; an exception from step()
        // still reaches the caller after the close.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Tells Room that no type converters are needed, since every entity field maps directly to an
     * integer or text column.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
