/*
 * Room implementation of SyncLogDao over the `sincronizacoes` table: an insert that returns the new
 * id and a live Flow of the history, newest first.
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

/**
 * The insert adapter built in the constructor binds every field, widening the three counts from
 * Int to Long, and insert runs it in a write transaction to return the row id. observeAll hands
 * its query to createFlow, so each insert makes the history emit again. Its row mapping is written
 * inline, reading columns by name and narrowing the counts back to Int.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class SyncLogDao_Impl(
  __db: RoomDatabase,
) : SyncLogDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSyncLogEntity: EntityInsertAdapter<SyncLogEntity>

  init {
    this.__db = __db
    // An id of 0 is stored as NULL, so SQLite assigns the next id.
    this.__insertAdapterOfSyncLogEntity = object : EntityInsertAdapter<SyncLogEntity>() {
      // OR ABORT makes a constraint violation end the statement with an error rather than
      // replacing or skipping the row, so a clash with an existing nonzero id makes insert throw.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `sincronizacoes` (`id`,`timestamp`,`direction`,`sentCount`,`receivedCount`,`duplicatesDetected`,`status`,`message`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncLogEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.timestamp)
        statement.bindText(3, entity.direction)
        // The counts are Int in the entity and are bound as Long; the reader below narrows them
        // back with toInt.
        statement.bindLong(4, entity.sentCount.toLong())
        statement.bindLong(5, entity.receivedCount.toLong())
        statement.bindLong(6, entity.duplicatesDetected.toLong())
        statement.bindText(7, entity.status)
        statement.bindText(8, entity.message)
      }
    }
  }

  public override fun observeAll(): Flow<List<SyncLogEntity>> {
    val _sql: String = "SELECT * FROM sincronizacoes ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("sincronizacoes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfSentCount: Int = getColumnIndexOrThrow(_stmt, "sentCount")
        val _columnIndexOfReceivedCount: Int = getColumnIndexOrThrow(_stmt, "receivedCount")
        val _columnIndexOfDuplicatesDetected: Int = getColumnIndexOrThrow(_stmt, "duplicatesDetected")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _result: MutableList<SyncLogEntity> = mutableListOf()
        // The ORDER BY makes rows arrive newest first; rows with equal timestamps have no set
        // order.
        while (_stmt.step()) {
          _result.add(SyncLogEntity(
            _stmt.getLong(_columnIndexOfId),
            _stmt.getLong(_columnIndexOfTimestamp),
            _stmt.getText(_columnIndexOfDirection),
            _stmt.getLong(_columnIndexOfSentCount).toInt(),
            _stmt.getLong(_columnIndexOfReceivedCount).toInt(),
            _stmt.getLong(_columnIndexOfDuplicatesDetected).toInt(),
            _stmt.getText(_columnIndexOfStatus),
            _stmt.getText(_columnIndexOfMessage)))
        }
        // The list is the last expression of the lambda, so it is what the Flow emits, and the
        // finally still closes the statement once the result is taken.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the id SQLite assigned, which for an entity id of 0 is a new one.
   */
  public override suspend fun insert(log: SyncLogEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncLogEntity.insertAndReturnId(_connection, log)
  }

  public companion object {
    /**
     * Empty because every column is a plain number or text, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
