/*
 * Room implementation of UserDao over the `usuarios` table. Inserts replace a row whose id, email
 * or login already exists; updates and deletes match the entity's id. Every read prepares its SQL,
 * binds its arguments and hands the statement to the one row reader in the companion, which
 * resolves the columns by name, turns the integer flags into Boolean and a NULL login into null.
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
 * Each write reaches the database through performSuspending with read-only false and a
 * transaction, and each single read runs read-only outside one. The two Flow methods go through
 * createFlow, which watches the usuarios table, so any write to that table makes observeAll and
 * observeByRole query again and emit.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class UserDao_Impl(
  __db: RoomDatabase,
) : UserDao {
  private val __db: RoomDatabase

  /**
   * This adapter is built once in init and reused by insert. Because its statement is INSERT OR
   * REPLACE, a row that clashes on a unique key is removed before the new row is written, so
   * insert can also overwrite an existing user.
   */
  private val __insertAdapterOfUserEntity: EntityInsertAdapter<UserEntity>

  private val __deleteAdapterOfUserEntity: EntityDeleteOrUpdateAdapter<UserEntity>

  private val __updateAdapterOfUserEntity: EntityDeleteOrUpdateAdapter<UserEntity>

  init {
    this.__db = __db
    // An id of 0 is stored as NULL, so SQLite assigns the next id.
    this.__insertAdapterOfUserEntity = object : EntityInsertAdapter<UserEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `usuarios` (`id`,`email`,`login`,`name`,`role`,`passwordHash`,`permissionsJson`,`isBlocked`,`mustChangePassword`,`createdAt`,`updatedAt`,`syncStatus`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
        bindUser(statement, entity)
      }
    }
    this.__deleteAdapterOfUserEntity = object : EntityDeleteOrUpdateAdapter<UserEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `usuarios` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
        // Only the id is bound, so an entity whose other fields are stale still deletes the row
        // with that id. An id that is not in the table deletes nothing and raises no error.
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfUserEntity = object : EntityDeleteOrUpdateAdapter<UserEntity>() {
      // OR ABORT makes a constraint violation throw and roll back this statement instead of
      // replacing rows, unlike the insert path.
      protected override fun createQuery(): String = "UPDATE OR ABORT `usuarios` SET `id` = ?,`email` = ?,`login` = ?,`name` = ?,`role` = ?,`passwordHash` = ?,`permissionsJson` = ?,`isBlocked` = ?,`mustChangePassword` = ?,`createdAt` = ?,`updatedAt` = ?,`syncStatus` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
        bindUser(statement, entity)
        // Position 13 is the WHERE id; positions 1 to 12 come from bindUser. The SET therefore
        // also writes id, with the same value it is matched on.
        statement.bindLong(13, entity.id)
      }
    }
  }

  public override fun observeAll(): Flow<List<UserEntity>> {
    val _sql: String = "SELECT * FROM usuarios ORDER BY name ASC"
    // The false argument runs the block outside a transaction. The listed table is the one whose
    // changes re-trigger the query.
    return createFlow(__db, false, arrayOf("usuarios")) { _connection ->
      readUsers(_sql, _connection)
    }
  }

  public override fun observeByRole(role: String): Flow<UserEntity?> {
    // When several users share the role, the first by name is emitted; when none has it, the flow
    // emits null.
    val _sql: String = "SELECT * FROM usuarios WHERE role = ? ORDER BY name ASC LIMIT 1"
    return createFlow(__db, false, arrayOf("usuarios")) { _connection ->
      readUsers(_sql, _connection) { it.bindText(1, role) }.firstOrNull()
    }
  }

  public override suspend fun getByEmail(email: String): UserEntity? {
    val _sql: String = "SELECT * FROM usuarios WHERE email = ? LIMIT 1"
    // The arguments true and false mean a read-only connection with no transaction, the same as
    // the other single reads.
    return performSuspending(__db, true, false) { _connection ->
      readUsers(_sql, _connection) { it.bindText(1, email) }.firstOrNull()
    }
  }

  public override suspend fun getByEmailOrLogin(identifier: String): UserEntity? {
    // The same identifier fills both placeholders.
    val _sql: String = "SELECT * FROM usuarios WHERE (email = ? OR login = ?) LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      readUsers(_sql, _connection) {
        it.bindText(1, identifier)
        it.bindText(2, identifier)
      }.firstOrNull()
    }
  }

  public override suspend fun getById(id: Long): UserEntity? {
    val _sql: String = "SELECT * FROM usuarios WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      readUsers(_sql, _connection) { it.bindLong(1, id) }.firstOrNull()
    }
  }

  public override suspend fun getPrimaryProfessor(): UserEntity? {
    // The role is a literal here, so it only matches rows stored with exactly that text. When
    // several professors exist, the one with the oldest createdAt is returned.
    val _sql: String = "SELECT * FROM usuarios WHERE role = 'PROFESSOR' ORDER BY createdAt ASC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      readUsers(_sql, _connection).firstOrNull()
    }
  }

  /**
   * insertAndReturnId returns the rowid of the written row. For an entity with id 0 that is the id
   * SQLite just assigned.
   */
  public override suspend fun insert(user: UserEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUserEntity.insertAndReturnId(_connection, user)
  }

  /**
   * The affected-row count from handle is dropped, so an id that is not in the table updates
   * nothing without any signal.
   */
  public override suspend fun update(user: UserEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfUserEntity.handle(_connection, user)
  }

  public override suspend fun delete(user: UserEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfUserEntity.handle(_connection, user)
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM usuarios"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // COUNT(*) always produces one row; the else branch only returns 0 if step yields none.
        // toInt truncates a count above Int range.
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * An empty list: every column maps to a primitive or a String, so no type converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    // Binds the twelve columns in table order at positions 1 to 12.
    private fun bindUser(statement: SQLiteStatement, entity: UserEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.email)
      // A null login must go through bindNull; readUsers turns a NULL back into null with isNull.
      if (entity.login == null) statement.bindNull(3) else statement.bindText(3, entity.login)
      statement.bindText(4, entity.name)
      statement.bindText(5, entity.role)
      statement.bindText(6, entity.passwordHash)
      statement.bindText(7, entity.permissionsJson)
      // Booleans are stored as 1 or 0, and readUsers reads any nonzero value as true.
      statement.bindLong(8, if (entity.isBlocked) 1L else 0L)
      statement.bindLong(9, if (entity.mustChangePassword) 1L else 0L)
      statement.bindLong(10, entity.createdAt)
      statement.bindLong(11, entity.updatedAt)
      statement.bindText(12, entity.syncStatus)
    }

    // Maps every row of a user query to a UserEntity; _bind fills the placeholders first.
    private fun readUsers(
      _sql: String,
      _connection: SQLiteConnection,
      _bind: (SQLiteStatement) -> Unit = {},
    ): List<UserEntity> {
      // The statement is closed in finally, so it is released even when binding, column lookup or
      // a read throws.
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding must happen before the first step. The default lambda binds nothing, which suits
        // queries without placeholders such as getPrimaryProfessor.
        _bind(_stmt)
        // Columns are resolved by name once per query. A SELECT that lacks any of the twelve
        // columns throws here instead of reading the wrong column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfLogin: Int = getColumnIndexOrThrow(_stmt, "login")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfPasswordHash: Int = getColumnIndexOrThrow(_stmt, "passwordHash")
        val _columnIndexOfPermissionsJson: Int = getColumnIndexOrThrow(_stmt, "permissionsJson")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfMustChangePassword: Int = getColumnIndexOrThrow(_stmt, "mustChangePassword")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _result: MutableList<UserEntity> = mutableListOf()
        // Each step advances one row. With no rows the list stays empty, and the callers that use
        // firstOrNull then return null.
        while (_stmt.step()) {
          // The arguments are positional, so their order must stay in step with UserEntity's
          // constructor parameters.
          _result.add(UserEntity(
            _stmt.getLong(_columnIndexOfId),
            _stmt.getText(_columnIndexOfEmail),
            if (_stmt.isNull(_columnIndexOfLogin)) null else _stmt.getText(_columnIndexOfLogin),
            _stmt.getText(_columnIndexOfName),
            _stmt.getText(_columnIndexOfRole),
            _stmt.getText(_columnIndexOfPasswordHash),
            _stmt.getText(_columnIndexOfPermissionsJson),
            _stmt.getLong(_columnIndexOfIsBlocked) != 0L,
            _stmt.getLong(_columnIndexOfMustChangePassword) != 0L,
            _stmt.getLong(_columnIndexOfCreatedAt),
            _stmt.getLong(_columnIndexOfUpdatedAt),
            _stmt.getText(_columnIndexOfSyncStatus)))
        }
        return _result
      } finally {
        _stmt.close()
      }
    }
  }
}
