/*
 * Room implementation of ActivityLogDao over the `logs_atividades` table: insert-or-replace,
 * update by id, the live history newest first and the rows not yet synced, all read through the
 * one row reader in the companion.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Both write adapters are built once in the constructor and take their column values from bindLog,
 * while every read goes through readLogs, which maps rows by column name. insert and update run as
 * write transactions through performSuspending, and getPendingSync runs read-only. observeRecent
 * hands its query to createFlow, which re-runs it whenever Room marks logs_atividades as changed,
 * so each insert or update here makes the history emit again.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class ActivityLogDao_Impl(
  __db: RoomDatabase,
) : ActivityLogDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfActivityLogEntity: EntityInsertAdapter<ActivityLogEntity>

  private val __updateAdapterOfActivityLogEntity: EntityDeleteOrUpdateAdapter<ActivityLogEntity>

  init {
    this.__db = __db
    // An id of 0 is stored as NULL, so SQLite assigns the next id.
    this.__insertAdapterOfActivityLogEntity = object : EntityInsertAdapter<ActivityLogEntity>() {
      // With a nonzero id that already exists, REPLACE removes the old row and writes this one, so
      // a duplicate key never makes the call fail.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `logs_atividades` (`id`,`timestamp`,`actorEmail`,`actorRole`,`action`,`details`,`syncStatus`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ActivityLogEntity) {
        bindLog(statement, entity)
      }
    }
    this.__updateAdapterOfActivityLogEntity = object : EntityDeleteOrUpdateAdapter<ActivityLogEntity>() {
      // The id is bound twice, once to set it and once to pick the row, both from entity.id, so
      // the key itself never changes. An id with no row updates nothing, and OR ABORT stops the
      // statement with an error on a constraint violation.
      protected override fun createQuery(): String = "UPDATE OR ABORT `logs_atividades` SET `id` = ?,`timestamp` = ?,`actorEmail` = ?,`actorRole` = ?,`action` = ?,`details` = ?,`syncStatus` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ActivityLogEntity) {
        bindLog(statement, entity)
        // Position 8 is the WHERE placeholder, which comes after the seven SET values that bindLog
        // fills.
        statement.bindLong(8, entity.id)
      }
    }
  }

  public override fun observeRecent(): Flow<List<ActivityLogEntity>> {
    val _sql: String = "SELECT * FROM logs_atividades ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("logs_atividades")) { _connection ->
      readLogs(_sql, _connection)
    }
  }

  /**
   * Returns the row id SQLite gave or kept; for an entity id of 0 that is the newly assigned one.
   */
  public override suspend fun insert(log: ActivityLogEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfActivityLogEntity.insertAndReturnId(_connection, log)
  }

  public override suspend fun update(log: ActivityLogEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfActivityLogEntity.handle(_connection, log)
  }

  public override suspend fun getPendingSync(): List<ActivityLogEntity> {
    // Returns every row whose status is anything but SYNCED, in no set order.
    val _sql: String = "SELECT * FROM logs_atividades WHERE syncStatus != 'SYNCED'"
    return performSuspending(__db, true, false) { _connection ->
      readLogs(_sql, _connection)
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    /**
     * Positions 1 to 7 follow the same column order in both the INSERT and the UPDATE, which is
     * what lets one binder serve both. Reordering the columns of either query needs a matching
     * change here.
     */
    private fun bindLog(statement: SQLiteStatement, entity: ActivityLogEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.timestamp)
      statement.bindText(3, entity.actorEmail)
      statement.bindText(4, entity.actorRole)
      statement.bindText(5, entity.action)
      statement.bindText(6, entity.details)
      statement.bindText(7, entity.syncStatus)
    }

    /**
     * Looks up each column's index by name on the prepared statement instead of relying on the
     * order of SELECT *, and getColumnIndexOrThrow fails at once if a column is missing. The
     * finally closes the statement even when mapping a row throws.
     */
    private fun readLogs(_sql: String, _connection: SQLiteConnection): List<ActivityLogEntity> {
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfActorEmail: Int = getColumnIndexOrThrow(_stmt, "actorEmail")
        val _columnIndexOfActorRole: Int = getColumnIndexOrThrow(_stmt, "actorRole")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _result: MutableList<ActivityLogEntity> = mutableListOf()
        while (_stmt.step()) {
          // The constructor arguments are positional, so their order must match
          // ActivityLogEntity's parameters.
          _result.add(ActivityLogEntity(
            _stmt.getLong(_columnIndexOfId),
            _stmt.getLong(_columnIndexOfTimestamp),
            _stmt.getText(_columnIndexOfActorEmail),
            _stmt.getText(_columnIndexOfActorRole),
            _stmt.getText(_columnIndexOfAction),
            _stmt.getText(_columnIndexOfDetails),
            _stmt.getText(_columnIndexOfSyncStatus)))
        }
        return _result
      } finally {
        _stmt.close()
      }
    }
  }
}
