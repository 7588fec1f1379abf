/*
 * Stores and reads CourseModuleEntity rows in the `modulos` table of the given RoomDatabase,
 * turning each entity into bound statement parameters on write and rebuilding it column by column
 * on read. Writes go through two adapters built once in the constructor: one inserts or replaces a
 * whole list, and one updates a single row matched by id. Reads prepare a statement, look up
 * column indexes by name, step through the rows and always close the statement in a finally block.
 * observeAll returns a Flow that runs the query again when `modulos` changes, while getAll,
 * getById and count each run once on a suspending connection.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
public class CourseModuleDao_Impl(
  __db: RoomDatabase,
) : CourseModuleDao {
  /**
   * Database that every query and adapter call in this class runs against; it is set first in the
   * constructor.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter built from INSERT OR REPLACE. A row whose id already exists is replaced instead
   * of raising a conflict, so inserting id 3 twice leaves one row holding the second call's
   * values.
   */
  private val __insertAdapterOfCourseModuleEntity: EntityInsertAdapter<CourseModuleEntity>

  /**
   * Update adapter built from UPDATE OR ABORT and keyed on id. If no row has that id, nothing
   * changes. A constraint violation aborts the statement.
   */
  private val __updateAdapterOfCourseModuleEntity: EntityDeleteOrUpdateAdapter<CourseModuleEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCourseModuleEntity = object : EntityInsertAdapter<CourseModuleEntity>() {
      // The ten placeholders are bound by position, so the column order here must match the bind
      // indexes 1 to 10 in bind below.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `modulos` (`id`,`orderNumber`,`title`,`subtitle`,`presentation`,`fullContent`,`didacticMaterial`,`estimatedMinutes`,`isReleasedToStudents`,`releasedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CourseModuleEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.orderNumber.toLong())
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.subtitle)
        statement.bindText(5, entity.presentation)
        statement.bindText(6, entity.fullContent)
        statement.bindText(7, entity.didacticMaterial)
        statement.bindLong(8, entity.estimatedMinutes.toLong())
        // The Boolean is stored as 1 or 0. The read paths treat any nonzero value as true.
        val _tmp: Int = if (entity.isReleasedToStudents) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        val _tmpReleasedAt: Long? = entity.releasedAt
        // releasedAt is nullable, so null is bound as SQL NULL and not as a number.
        if (_tmpReleasedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpReleasedAt)
        }
      }
    }
    this.__updateAdapterOfCourseModuleEntity = object : EntityDeleteOrUpdateAdapter<CourseModuleEntity>() {
      // The last placeholder is the WHERE key. Because the SET list also writes `id`, the matched
      // row keeps its id as long as the entity's id is unchanged.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `modulos` SET `id` = ?,`orderNumber` = ?,`title` = ?,`subtitle` = ?,`presentation` = ?,`fullContent` = ?,`didacticMaterial` = ?,`estimatedMinutes` = ?,`isReleasedToStudents` = ?,`releasedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CourseModuleEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.orderNumber.toLong())
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.subtitle)
        statement.bindText(5, entity.presentation)
        statement.bindText(6, entity.fullContent)
        statement.bindText(7, entity.didacticMaterial)
        statement.bindLong(8, entity.estimatedMinutes.toLong())
        val _tmp: Int = if (entity.isReleasedToStudents) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        val _tmpReleasedAt: Long? = entity.releasedAt
        if (_tmpReleasedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpReleasedAt)
        }
        // Parameter 11 feeds the WHERE clause with the same id bound at position 1, so the update
        // finds the row by the entity's current id.
        statement.bindLong(11, entity.id.toLong())
      }
    }
  }

  /**
   * The flags run this as a write inside a transaction, so the whole list is inserted together or,
   * if it fails, not at all. An empty list writes nothing.
   */
  public override suspend fun insertAll(modules: List<CourseModuleEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCourseModuleEntity.insert(_connection, modules)
  }

  /**
   * Updates the row whose id equals module.id. The count of changed rows is dropped, so a missing
   * row is not reported to the caller.
   */
  public override suspend fun update(module: CourseModuleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCourseModuleEntity.handle(_connection, module)
  }

  /**
   * The Flow watches the `modulos` table. Each change to it runs the query again and emits the
   * complete list, ordered by orderNumber, never a partial delta.
   */
  public override fun observeAll(): Flow<List<CourseModuleEntity>> {
    val _sql: String = "SELECT * FROM modulos ORDER BY orderNumber ASC"
    return createFlow(__db, false, arrayOf("modulos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Because the query uses SELECT *, columns are found by name, not by position. A column
        // that is missing from the table throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOrderNumber: Int = getColumnIndexOrThrow(_stmt, "orderNumber")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfPresentation: Int = getColumnIndexOrThrow(_stmt, "presentation")
        val _columnIndexOfFullContent: Int = getColumnIndexOrThrow(_stmt, "fullContent")
        val _columnIndexOfDidacticMaterial: Int = getColumnIndexOrThrow(_stmt, "didacticMaterial")
        val _columnIndexOfEstimatedMinutes: Int = getColumnIndexOrThrow(_stmt, "estimatedMinutes")
        val _columnIndexOfIsReleasedToStudents: Int = getColumnIndexOrThrow(_stmt, "isReleasedToStudents")
        val _columnIndexOfReleasedAt: Int = getColumnIndexOrThrow(_stmt, "releasedAt")
        val _result: MutableList<CourseModuleEntity> = mutableListOf()
        // step() moves to the next row and returns false when none remain, so an empty table gives
        // an empty list.
        while (_stmt.step()) {
          val _item: CourseModuleEntity
          val _tmpId: Int
          // Integer columns are read as Long and narrowed with toInt; values outside the Int range
          // would wrap.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpOrderNumber: Int
          _tmpOrderNumber = _stmt.getLong(_columnIndexOfOrderNumber).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubtitle: String
          _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          val _tmpPresentation: String
          _tmpPresentation = _stmt.getText(_columnIndexOfPresentation)
          val _tmpFullContent: String
          _tmpFullContent = _stmt.getText(_columnIndexOfFullContent)
          val _tmpDidacticMaterial: String
          _tmpDidacticMaterial = _stmt.getText(_columnIndexOfDidacticMaterial)
          val _tmpEstimatedMinutes: Int
          _tmpEstimatedMinutes = _stmt.getLong(_columnIndexOfEstimatedMinutes).toInt()
          val _tmpIsReleasedToStudents: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsReleasedToStudents).toInt()
          _tmpIsReleasedToStudents = _tmp != 0
          val _tmpReleasedAt: Long?
          if (_stmt.isNull(_columnIndexOfReleasedAt)) {
            _tmpReleasedAt = null
          } else {
            _tmpReleasedAt = _stmt.getLong(_columnIndexOfReleasedAt)
          }
          // Constructor arguments are positional and follow the entity's field order, so any
          // change to that order must be made here and in the two other read paths.
          _item = CourseModuleEntity(_tmpId,_tmpOrderNumber,_tmpTitle,_tmpSubtitle,_tmpPresentation,_tmpFullContent,_tmpDidacticMaterial,_tmpEstimatedMinutes,_tmpIsReleasedToStudents,_tmpReleasedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or row mapping
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Single read of the same query as observeAll on a read-only connection, with no transaction.
   * Rows with equal orderNumber come back in no guaranteed order.
   */
  public override suspend fun getAll(): List<CourseModuleEntity> {
    val _sql: String = "SELECT * FROM modulos ORDER BY orderNumber ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOrderNumber: Int = getColumnIndexOrThrow(_stmt, "orderNumber")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfPresentation: Int = getColumnIndexOrThrow(_stmt, "presentation")
        val _columnIndexOfFullContent: Int = getColumnIndexOrThrow(_stmt, "fullContent")
        val _columnIndexOfDidacticMaterial: Int = getColumnIndexOrThrow(_stmt, "didacticMaterial")
        val _columnIndexOfEstimatedMinutes: Int = getColumnIndexOrThrow(_stmt, "estimatedMinutes")
        val _columnIndexOfIsReleasedToStudents: Int = getColumnIndexOrThrow(_stmt, "isReleasedToStudents")
        val _columnIndexOfReleasedAt: Int = getColumnIndexOrThrow(_stmt, "releasedAt")
        val _result: MutableList<CourseModuleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CourseModuleEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpOrderNumber: Int
          _tmpOrderNumber = _stmt.getLong(_columnIndexOfOrderNumber).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubtitle: String
          _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          val _tmpPresentation: String
          _tmpPresentation = _stmt.getText(_columnIndexOfPresentation)
          val _tmpFullContent: String
          _tmpFullContent = _stmt.getText(_columnIndexOfFullContent)
          val _tmpDidacticMaterial: String
          _tmpDidacticMaterial = _stmt.getText(_columnIndexOfDidacticMaterial)
          val _tmpEstimatedMinutes: Int
          _tmpEstimatedMinutes = _stmt.getLong(_columnIndexOfEstimatedMinutes).toInt()
          val _tmpIsReleasedToStudents: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsReleasedToStudents).toInt()
          _tmpIsReleasedToStudents = _tmp != 0
          val _tmpReleasedAt: Long?
          if (_stmt.isNull(_columnIndexOfReleasedAt)) {
            _tmpReleasedAt = null
          } else {
            _tmpReleasedAt = _stmt.getLong(_columnIndexOfReleasedAt)
          }
          _item = CourseModuleEntity(_tmpId,_tmpOrderNumber,_tmpTitle,_tmpSubtitle,_tmpPresentation,_tmpFullContent,_tmpDidacticMaterial,_tmpEstimatedMinutes,_tmpIsReleasedToStudents,_tmpReleasedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first row whose id equals moduleId, or null when no row matches.
   */
  public override suspend fun getById(moduleId: Int): CourseModuleEntity? {
    val _sql: String = "SELECT * FROM modulos WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameter indexes start at 1, so the single placeholder is bound at index 1.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, moduleId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOrderNumber: Int = getColumnIndexOrThrow(_stmt, "orderNumber")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfPresentation: Int = getColumnIndexOrThrow(_stmt, "presentation")
        val _columnIndexOfFullContent: Int = getColumnIndexOrThrow(_stmt, "fullContent")
        val _columnIndexOfDidacticMaterial: Int = getColumnIndexOrThrow(_stmt, "didacticMaterial")
        val _columnIndexOfEstimatedMinutes: Int = getColumnIndexOrThrow(_stmt, "estimatedMinutes")
        val _columnIndexOfIsReleasedToStudents: Int = getColumnIndexOrThrow(_stmt, "isReleasedToStudents")
        val _columnIndexOfReleasedAt: Int = getColumnIndexOrThrow(_stmt, "releasedAt")
        val _result: CourseModuleEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpOrderNumber: Int
          _tmpOrderNumber = _stmt.getLong(_columnIndexOfOrderNumber).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubtitle: String
          _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          val _tmpPresentation: String
          _tmpPresentation = _stmt.getText(_columnIndexOfPresentation)
          val _tmpFullContent: String
          _tmpFullContent = _stmt.getText(_columnIndexOfFullContent)
          val _tmpDidacticMaterial: String
          _tmpDidacticMaterial = _stmt.getText(_columnIndexOfDidacticMaterial)
          val _tmpEstimatedMinutes: Int
          _tmpEstimatedMinutes = _stmt.getLong(_columnIndexOfEstimatedMinutes).toInt()
          val _tmpIsReleasedToStudents: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsReleasedToStudents).toInt()
          _tmpIsReleasedToStudents = _tmp != 0
          val _tmpReleasedAt: Long?
          if (_stmt.isNull(_columnIndexOfReleasedAt)) {
            _tmpReleasedAt = null
          } else {
            _tmpReleasedAt = _stmt.getLong(_columnIndexOfReleasedAt)
          }
          _result = CourseModuleEntity(_tmpId,_tmpOrderNumber,_tmpTitle,_tmpSubtitle,_tmpPresentation,_tmpFullContent,_tmpDidacticMaterial,_tmpEstimatedMinutes,_tmpIsReleasedToStudents,_tmpReleasedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the number of rows in `modulos`, read from the single result row.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM modulos"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row, even for an empty table, where the value is 0. The else
        // branch only returns 0 if stepping finds no row.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is the first and only result column, at index 0, narrowed from Long to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because no type converters are needed: the Boolean and nullable Long
     * fields are converted inline in bind and in the read paths.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
