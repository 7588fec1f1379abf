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

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-naming")
public class StudentDao_Impl(
  __db: RoomDatabase,
) : StudentDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfStudentEntity: EntityInsertAdapter<StudentEntity>

  private val __deleteAdapterOfStudentEntity: EntityDeleteOrUpdateAdapter<StudentEntity>

  private val __updateAdapterOfStudentEntity: EntityDeleteOrUpdateAdapter<StudentEntity>

  init {
    this.__db = __db
    // The insert adapter binds `nullif(?, 0)` for the id, so an entity whose id is 0 is stored
    // with NULL and SQLite assigns a fresh rowid, while any other id is inserted as given. OR
    // ABORT makes a clashing id fail the statement.
    this.__insertAdapterOfStudentEntity = object : EntityInsertAdapter<StudentEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `alunos` (`id`,`name`,`enrolledAt`) VALUES (nullif(?, 0),?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StudentEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.enrolledAt)
      }
    }
    this.__deleteAdapterOfStudentEntity = object : EntityDeleteOrUpdateAdapter<StudentEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `alunos` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StudentEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    // The update matches rows by the entity's id, and the same id is bound into both the SET list
    // and the WHERE clause, so a row's id never changes. An id with no matching row updates
    // nothing.
    this.__updateAdapterOfStudentEntity = object : EntityDeleteOrUpdateAdapter<StudentEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `alunos` SET `id` = ?,`name` = ?,`enrolledAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StudentEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.enrolledAt)
        statement.bindLong(4, entity.id)
      }
    }
  }

  override suspend fun insert(student: StudentEntity): Long {
    // Runs as a writable connection inside a transaction. The block returns the new row's id, for
    // example the SQLite-assigned id when the entity was passed with id 0.
    val _result: Long = performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfStudentEntity.insertAndReturnId(_connection, student)
    }
    return _result
  }

  override suspend fun delete(student: StudentEntity) {
    // Deletes by primary key alone, so only the id of the passed entity matters. An unknown id
    // deletes nothing.
    performSuspending(__db, false, true) { _connection ->
      __deleteAdapterOfStudentEntity.handle(_connection, student)
    }
  }

  override suspend fun update(student: StudentEntity) {
    performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfStudentEntity.handle(_connection, student)
    }
  }

  override fun observeAll(): Flow<List<StudentEntity>> {
    val _sql: String = "SELECT * FROM alunos ORDER BY enrolledAt DESC"
    // The flow is tied to the `alunos` table, so the query runs again and a fresh list is emitted
    // each time that table is invalidated by a write.
    return createFlow(__db, false, arrayOf("alunos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are resolved once, before stepping through the rows. A missing column
        // throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfEnrolledAt: Int = getColumnIndexOrThrow(_stmt, "enrolledAt")
        val _result: MutableList<StudentEntity> = mutableListOf()
        // An empty table leaves the loop at once and emits an empty list.
        while (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String = _stmt.getText(_columnIndexOfName)
          val _tmpEnrolledAt: Long = _stmt.getLong(_columnIndexOfEnrolledAt)
          _result.add(StudentEntity(_tmpId, _tmpName, _tmpEnrolledAt))
        }
        _result
      } finally {
        // The statement is closed even if reading a row throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps straight to a Long or a String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
