/*
 * Room implementation of PendingDeletionDao over the `exclusoes_pendentes` table: an insert that
 * skips a conflicting row and then returns -1, a bulk delete by student code, a lookup by code and
 * the full list, the reads going through the one row reader in the companion.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Each method opens its own scope with performSuspending: insert and deleteByCodes as write
 * transactions, and the two reads as read-only. The insert adapter is built once in the
 * constructor. The reads share readDeletions, which takes an optional binder so the lookup by code
 * can fill its placeholder before rows are stepped; getAll passes none. deleteByCodes builds its
 * SQL on every call, because the number of placeholders follows the size of the list.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class PendingDeletionDao_Impl(
  __db: RoomDatabase,
) : PendingDeletionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPendingDeletionEntity: EntityInsertAdapter<PendingDeletionEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfPendingDeletionEntity = object : EntityInsertAdapter<PendingDeletionEntity>() {
      // nullif turns an id of 0 into NULL so that SQLite assigns one. Under OR IGNORE, a row that
      // breaks a key or uniqueness constraint is dropped silently instead of raising an error.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `exclusoes_pendentes` (`id`,`studentCode`,`cpf`,`studentName`,`deletedBy`,`deletedAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingDeletionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.studentCode)
        statement.bindText(3, entity.cpf)
        statement.bindText(4, entity.studentName)
        statement.bindText(5, entity.deletedBy)
        statement.bindLong(6, entity.deletedAt)
      }
    }
  }

  /**
   * A result below zero means nothing was written, so the caller cannot assume this deletion is
   * stored.
   */
  public override suspend fun insert(deletion: PendingDeletionEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingDeletionEntity.insertAndReturnId(_connection, deletion)
  }

  /**
   * One placeholder per code; an empty list deletes nothing.
   */
  public override suspend fun deleteByCodes(codes: List<String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM exclusoes_pendentes WHERE studentCode IN (" + codes.joinToString(",") { "?" } + ")"
    // For codes [A1, B2] the SQL ends in IN (?,?), and the loop binds A1 at 1 and B2 at 2, because
    // SQLite parameters start at 1.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      codes.forEachIndexed { _index, _code -> _stmt.bindText(_index + 1, _code) }
      // A DELETE yields no rows, so one step runs it to completion.
      _stmt.step()
    } finally {
      // Closing in finally releases the statement even if binding or stepping throws.
      _stmt.close()
    }
  }

  public override suspend fun getByStudentCode(studentCode: String): PendingDeletionEntity? {
    // With LIMIT 1 and firstOrNull, the result is null when no row has this code, and an
    // unspecified one of them if the code is repeated.
    val _sql: String = "SELECT * FROM exclusoes_pendentes WHERE studentCode = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      readDeletions(_sql, _connection) { it.bindText(1, studentCode) }.firstOrNull()
    }
  }

  public override suspend fun getAll(): List<PendingDeletionEntity> {
    val _sql: String = "SELECT * FROM exclusoes_pendentes"
    return performSuspending(__db, true, false) { _connection ->
      readDeletions(_sql, _connection)
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    private fun readDeletions(
      _sql: String,
      _connection: SQLiteConnection,
      _bind: (SQLiteStatement) -> Unit = {},
    ): List<PendingDeletionEntity> {
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding happens before the column lookups and the stepping; the default no-op leaves a
        // query without placeholders as it is.
        _bind(_stmt)
        // Indices are found by column name, so the order of the table's columns does not matter,
        // and a missing column throws here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStudentCode: Int = getColumnIndexOrThrow(_stmt, "studentCode")
        val _columnIndexOfCpf: Int = getColumnIndexOrThrow(_stmt, "cpf")
        val _columnIndexOfStudentName: Int = getColumnIndexOrThrow(_stmt, "studentName")
        val _columnIndexOfDeletedBy: Int = getColumnIndexOrThrow(_stmt, "deletedBy")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<PendingDeletionEntity> = mutableListOf()
        while (_stmt.step()) {
          // The arguments are positional and must follow PendingDeletionEntity's parameter order.
          _result.add(PendingDeletionEntity(
            _stmt.getLong(_columnIndexOfId),
            _stmt.getText(_columnIndexOfStudentCode),
            _stmt.getText(_columnIndexOfCpf),
            _stmt.getText(_columnIndexOfStudentName),
            _stmt.getText(_columnIndexOfDeletedBy),
            _stmt.getLong(_columnIndexOfDeletedAt)))
        }
        return _result
      } finally {
        _stmt.close()
      }
    }
  }
}
