/*
 * Stores and reads digital ID card rows in the SQLite table carteirinhas, mapping each row to and
 * from a DigitalIdCardEntity with seventeen columns. Writes go through two adapters built once in
 * the initializer: one inserts or replaces, the other updates by id. Each write runs inside a
 * transaction on a connection lent by the shared RoomDatabase. Reads prepare a SELECT, resolve
 * every column index by name, step through the rows and rebuild entities, and always close the
 * statement in a finally block. One read is exposed as a Flow that reruns whenever the table
 * changes; the others are one-shot suspending calls.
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
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class DigitalIdCardDao_Impl(
  __db: RoomDatabase,
) : DigitalIdCardDao {
  /**
   * Database that lends a connection to every method and records which tables were written. That
   * record is what lets observeAll rerun its query after insert, update or deleteByStudent
   * commits.
   */
  private val __db: RoomDatabase

  /**
   * Holds the INSERT OR REPLACE text and its parameter binding. It is built once in init and
   * reused by every insert call, so the SQL text is written out only once.
   */
  private val __insertAdapterOfDigitalIdCardEntity: EntityInsertAdapter<DigitalIdCardEntity>

  /**
   * Holds the UPDATE-by-id text and its parameter binding. It is built once in init and reused by
   * every update call.
   */
  private val __updateAdapterOfDigitalIdCardEntity: EntityDeleteOrUpdateAdapter<DigitalIdCardEntity>
  /**
   * Assigns the three fields. The adapters only capture SQL text and binding code, so nothing
   * touches the database until one of the methods below runs.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfDigitalIdCardEntity = object : EntityInsertAdapter<DigitalIdCardEntity>() {
      // nullif(?, 0) binds NULL in place of an id of 0 and keeps any other id as given. When id is
      // the table's integer primary key, SQLite then assigns a new key for 0. With OR REPLACE, a
      // row whose key or other unique column clashes is deleted and replaced instead of failing.
      // Example: inserting with id 0 might store the row as 12; inserting again with id 12
      // overwrites that row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `carteirinhas` (`id`,`studentId`,`attemptId`,`studentCode`,`studentName`,`cpf`,`institutionName`,`ecclesiasticalRole`,`photoPath`,`authCode`,`statusLabel`,`approved`,`issuedAt`,`validUntil`,`verificationUrl`,`pdfPath`,`syncStatus`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions 1 to 17 follow the column list in the query text one for one. Adding
      // or reordering a column means changing the query, this binding and the update binding
      // together, or values land in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: DigitalIdCardEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.studentId)
        statement.bindLong(3, entity.attemptId)
        statement.bindText(4, entity.studentCode)
        statement.bindText(5, entity.studentName)
        statement.bindText(6, entity.cpf)
        statement.bindText(7, entity.institutionName)
        statement.bindText(8, entity.ecclesiasticalRole)
        // photoPath is optional and is bound as SQL NULL when absent. The readers check isNull on
        // the same column, so a null path comes back as null rather than as text.
        val _tmpPhotoPath: String? = entity.photoPath
        if (_tmpPhotoPath == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpPhotoPath)
        }
        statement.bindText(10, entity.authCode)
        statement.bindText(11, entity.statusLabel)
        // The Boolean is stored as 1 for true and 0 for false. The read side turns any nonzero
        // value back into true.
        val _tmp: Int = if (entity.approved) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        statement.bindLong(13, entity.issuedAt)
        statement.bindLong(14, entity.validUntil)
        statement.bindText(15, entity.verificationUrl)
        // pdfPath, like photoPath, is optional and is stored as NULL when absent.
        val _tmpPdfPath: String? = entity.pdfPath
        if (_tmpPdfPath == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpPdfPath)
        }
        // syncStatus is always written as text. getPendingSync selects rows by comparing this
        // value with the literal 'SYNCED'.
        statement.bindText(17, entity.syncStatus)
      }
    }
    this.__updateAdapterOfDigitalIdCardEntity = object : EntityDeleteOrUpdateAdapter<DigitalIdCardEntity>() {
      // UPDATE OR ABORT rewrites every column of the row whose id matches the eighteenth
      // parameter. If no row has that id, nothing changes and no error is raised. A constraint
      // clash aborts the statement with an exception instead of replacing another row.
      protected override fun createQuery(): String = "UPDATE OR ABORT `carteirinhas` SET `id` = ?,`studentId` = ?,`attemptId` = ?,`studentCode` = ?,`studentName` = ?,`cpf` = ?,`institutionName` = ?,`ecclesiasticalRole` = ?,`photoPath` = ?,`authCode` = ?,`statusLabel` = ?,`approved` = ?,`issuedAt` = ?,`validUntil` = ?,`verificationUrl` = ?,`pdfPath` = ?,`syncStatus` = ? WHERE `id` = ?"

      // Positions 1 to 17 bind exactly as in the insert adapter. Only the trailing WHERE parameter
      // at position 18 is extra.
      protected override fun bind(statement: SQLiteStatement, entity: DigitalIdCardEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.studentId)
        statement.bindLong(3, entity.attemptId)
        statement.bindText(4, entity.studentCode)
        statement.bindText(5, entity.studentName)
        statement.bindText(6, entity.cpf)
        statement.bindText(7, entity.institutionName)
        statement.bindText(8, entity.ecclesiasticalRole)
        val _tmpPhotoPath: String? = entity.photoPath
        if (_tmpPhotoPath == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpPhotoPath)
        }
        statement.bindText(10, entity.authCode)
        statement.bindText(11, entity.statusLabel)
        val _tmp: Int = if (entity.approved) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        statement.bindLong(13, entity.issuedAt)
        statement.bindLong(14, entity.validUntil)
        statement.bindText(15, entity.verificationUrl)
        val _tmpPdfPath: String? = entity.pdfPath
        if (_tmpPdfPath == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpPdfPath)
        }
        statement.bindText(17, entity.syncStatus)
        // The WHERE id is the same entity id bound at position 1. The key is therefore set to its
        // current value, and an update never moves a row to another id.
        statement.bindLong(18, entity.id)
      }
    }
  }

  /**
   * Runs with read-only false and transaction true, so the insert commits or rolls back as a unit.
   * The result is the rowid of the row just written. Under OR REPLACE that is the new row's id,
   * even when an older row was removed to make room.
   */
  public override suspend fun insert(card: DigitalIdCardEntity): Long = performSuspending(__db, false, true) { _connection: SQLiteConnection ->
    val _result: Long = __insertAdapterOfDigitalIdCardEntity.insertAndReturnId(_connection, card)
    _result
  }

  /**
   * Runs in the same kind of writable transaction as insert. The number of changed rows is not
   * passed back, so a caller cannot tell from this call whether any row matched the id.
   */
  public override suspend fun update(card: DigitalIdCardEntity): Unit = performSuspending(__db, false, true) { _connection: SQLiteConnection ->
    __updateAdapterOfDigitalIdCardEntity.handle(_connection, card)
  }

  /**
   * Returns a cold Flow: collecting it runs the query once, then createFlow reruns it each time a
   * committed write marks carteirinhas as changed and emits a fresh full list. An empty table
   * emits an empty list rather than emitting nothing.
   */
  public override fun observeAll(): Flow<List<DigitalIdCardEntity>> {
    val _sql: String = "SELECT * FROM carteirinhas ORDER BY issuedAt DESC"
    // The array lists the tables whose changes trigger a rerun. Only writes to carteirinhas cause
    // a new emission.
    return createFlow(__db, false, arrayOf("carteirinhas")) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved by column name once, before any row is stepped, so the loop reads
        // by position. A column missing from the result throws here, even on an empty table.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfStudentCode: Int = getColumnIndexOrThrow(_stmt, "studentCode")
        val _columnIndexOfStudentName: Int = getColumnIndexOrThrow(_stmt, "studentName")
        val _columnIndexOfCpf: Int = getColumnIndexOrThrow(_stmt, "cpf")
        val _columnIndexOfInstitutionName: Int = getColumnIndexOrThrow(_stmt, "institutionName")
        val _columnIndexOfEcclesiasticalRole: Int = getColumnIndexOrThrow(_stmt, "ecclesiasticalRole")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfAuthCode: Int = getColumnIndexOrThrow(_stmt, "authCode")
        val _columnIndexOfStatusLabel: Int = getColumnIndexOrThrow(_stmt, "statusLabel")
        val _columnIndexOfApproved: Int = getColumnIndexOrThrow(_stmt, "approved")
        val _columnIndexOfIssuedAt: Int = getColumnIndexOrThrow(_stmt, "issuedAt")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfVerificationUrl: Int = getColumnIndexOrThrow(_stmt, "verificationUrl")
        val _columnIndexOfPdfPath: Int = getColumnIndexOrThrow(_stmt, "pdfPath")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        // Rows arrive newest issuedAt first. Rows with equal issuedAt come back in an order the
        // query does not fix.
        val _result: MutableList<DigitalIdCardEntity> = mutableListOf()
        // step returns false after the last row, so an empty table ends the loop at once and
        // leaves the list empty.
        while (_stmt.step()) {
          val _item: DigitalIdCardEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStudentId: Long
          _tmpStudentId = _stmt.getLong(_columnIndexOfStudentId)
          val _tmpAttemptId: Long
          _tmpAttemptId = _stmt.getLong(_columnIndexOfAttemptId)
          val _tmpStudentCode: String
          _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
          val _tmpStudentName: String
          _tmpStudentName = _stmt.getText(_columnIndexOfStudentName)
          val _tmpCpf: String
          _tmpCpf = _stmt.getText(_columnIndexOfCpf)
          val _tmpInstitutionName: String
          _tmpInstitutionName = _stmt.getText(_columnIndexOfInstitutionName)
          val _tmpEcclesiasticalRole: String
          _tmpEcclesiasticalRole = _stmt.getText(_columnIndexOfEcclesiasticalRole)
          // Only photoPath and pdfPath are checked for NULL. Every other text column is read as
          // non-null, matching the non-null fields of the entity.
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpAuthCode: String
          _tmpAuthCode = _stmt.getText(_columnIndexOfAuthCode)
          val _tmpStatusLabel: String
          _tmpStatusLabel = _stmt.getText(_columnIndexOfStatusLabel)
          val _tmpApproved: Boolean
          val _tmp: Int
          // approved is stored as an integer: 0 gives false and any other value, such as 1, gives
          // true.
          _tmp = _stmt.getLong(_columnIndexOfApproved).toInt()
          _tmpApproved = _tmp != 0
          val _tmpIssuedAt: Long
          _tmpIssuedAt = _stmt.getLong(_columnIndexOfIssuedAt)
          val _tmpValidUntil: Long
          _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          val _tmpVerificationUrl: String
          _tmpVerificationUrl = _stmt.getText(_columnIndexOfVerificationUrl)
          val _tmpPdfPath: String?
          if (_stmt.isNull(_columnIndexOfPdfPath)) {
            _tmpPdfPath = null
          } else {
            _tmpPdfPath = _stmt.getText(_columnIndexOfPdfPath)
          }
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          // Arguments follow the entity constructor's parameter order, which is the same order as
          // the insert's column list.
          _item = DigitalIdCardEntity(_tmpId,_tmpStudentId,_tmpAttemptId,_tmpStudentCode,_tmpStudentName,_tmpCpf,_tmpInstitutionName,_tmpEcclesiasticalRole,_tmpPhotoPath,_tmpAuthCode,_tmpStatusLabel,_tmpApproved,_tmpIssuedAt,_tmpValidUntil,_tmpVerificationUrl,_tmpPdfPath,_tmpSyncStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeAll with the same query and row mapping, newest issuedAt first. It
   * runs once and does not watch for later changes.
   */
  public override suspend fun getAll(): List<DigitalIdCardEntity> {
    val _sql: String = "SELECT * FROM carteirinhas ORDER BY issuedAt DESC"
    // Arguments are read-only true and transaction false: the read needs no write access and opens
    // no explicit transaction.
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Same by-name index lookup as observeAll. A missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfStudentCode: Int = getColumnIndexOrThrow(_stmt, "studentCode")
        val _columnIndexOfStudentName: Int = getColumnIndexOrThrow(_stmt, "studentName")
        val _columnIndexOfCpf: Int = getColumnIndexOrThrow(_stmt, "cpf")
        val _columnIndexOfInstitutionName: Int = getColumnIndexOrThrow(_stmt, "institutionName")
        val _columnIndexOfEcclesiasticalRole: Int = getColumnIndexOrThrow(_stmt, "ecclesiasticalRole")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfAuthCode: Int = getColumnIndexOrThrow(_stmt, "authCode")
        val _columnIndexOfStatusLabel: Int = getColumnIndexOrThrow(_stmt, "statusLabel")
        val _columnIndexOfApproved: Int = getColumnIndexOrThrow(_stmt, "approved")
        val _columnIndexOfIssuedAt: Int = getColumnIndexOrThrow(_stmt, "issuedAt")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfVerificationUrl: Int = getColumnIndexOrThrow(_stmt, "verificationUrl")
        val _columnIndexOfPdfPath: Int = getColumnIndexOrThrow(_stmt, "pdfPath")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _result: MutableList<DigitalIdCardEntity> = mutableListOf()
        // Each step moves to the next row. The loop ends when step returns false, so no rows
        // yields an empty list.
        while (_stmt.step()) {
          val _item: DigitalIdCardEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStudentId: Long
          _tmpStudentId = _stmt.getLong(_columnIndexOfStudentId)
          val _tmpAttemptId: Long
          _tmpAttemptId = _stmt.getLong(_columnIndexOfAttemptId)
          val _tmpStudentCode: String
          _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
          val _tmpStudentName: String
          _tmpStudentName = _stmt.getText(_columnIndexOfStudentName)
          val _tmpCpf: String
          _tmpCpf = _stmt.getText(_columnIndexOfCpf)
          val _tmpInstitutionName: String
          _tmpInstitutionName = _stmt.getText(_columnIndexOfInstitutionName)
          val _tmpEcclesiasticalRole: String
          _tmpEcclesiasticalRole = _stmt.getText(_columnIndexOfEcclesiasticalRole)
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpAuthCode: String
          _tmpAuthCode = _stmt.getText(_columnIndexOfAuthCode)
          val _tmpStatusLabel: String
          _tmpStatusLabel = _stmt.getText(_columnIndexOfStatusLabel)
          val _tmpApproved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfApproved).toInt()
          _tmpApproved = _tmp != 0
          val _tmpIssuedAt: Long
          _tmpIssuedAt = _stmt.getLong(_columnIndexOfIssuedAt)
          val _tmpValidUntil: Long
          _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          val _tmpVerificationUrl: String
          _tmpVerificationUrl = _stmt.getText(_columnIndexOfVerificationUrl)
          val _tmpPdfPath: String?
          if (_stmt.isNull(_columnIndexOfPdfPath)) {
            _tmpPdfPath = null
          } else {
            _tmpPdfPath = _stmt.getText(_columnIndexOfPdfPath)
          }
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          // Builds one entity per row in constructor order, with the optional paths already
          // resolved to null or text.
          _item = DigitalIdCardEntity(_tmpId,_tmpStudentId,_tmpAttemptId,_tmpStudentCode,_tmpStudentName,_tmpCpf,_tmpInstitutionName,_tmpEcclesiasticalRole,_tmpPhotoPath,_tmpAuthCode,_tmpStatusLabel,_tmpApproved,_tmpIssuedAt,_tmpValidUntil,_tmpVerificationUrl,_tmpPdfPath,_tmpSyncStatus)
          _result.add(_item)
        }
        _result
      } finally {
        // Released even if mapping a row throws partway through the result.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every card whose studentId equals the argument, newest issuedAt first. An unknown
   * student id gives an empty list, not null.
   */
  public override suspend fun getByStudent(studentId: Long): List<DigitalIdCardEntity> {
    val _sql: String = "SELECT * FROM carteirinhas WHERE studentId = ? ORDER BY issuedAt DESC"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameters are numbered from 1, and the single ? takes the student id.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, studentId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfStudentCode: Int = getColumnIndexOrThrow(_stmt, "studentCode")
        val _columnIndexOfStudentName: Int = getColumnIndexOrThrow(_stmt, "studentName")
        val _columnIndexOfCpf: Int = getColumnIndexOrThrow(_stmt, "cpf")
        val _columnIndexOfInstitutionName: Int = getColumnIndexOrThrow(_stmt, "institutionName")
        val _columnIndexOfEcclesiasticalRole: Int = getColumnIndexOrThrow(_stmt, "ecclesiasticalRole")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfAuthCode: Int = getColumnIndexOrThrow(_stmt, "authCode")
        val _columnIndexOfStatusLabel: Int = getColumnIndexOrThrow(_stmt, "statusLabel")
        val _columnIndexOfApproved: Int = getColumnIndexOrThrow(_stmt, "approved")
        val _columnIndexOfIssuedAt: Int = getColumnIndexOrThrow(_stmt, "issuedAt")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfVerificationUrl: Int = getColumnIndexOrThrow(_stmt, "verificationUrl")
        val _columnIndexOfPdfPath: Int = getColumnIndexOrThrow(_stmt, "pdfPath")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _result: MutableList<DigitalIdCardEntity> = mutableListOf()
        // Steps through all matching rows of this student in issuedAt order, newest first.
        while (_stmt.step()) {
          val _item: DigitalIdCardEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStudentId: Long
          _tmpStudentId = _stmt.getLong(_columnIndexOfStudentId)
          val _tmpAttemptId: Long
          _tmpAttemptId = _stmt.getLong(_columnIndexOfAttemptId)
          val _tmpStudentCode: String
          _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
          val _tmpStudentName: String
          _tmpStudentName = _stmt.getText(_columnIndexOfStudentName)
          val _tmpCpf: String
          _tmpCpf = _stmt.getText(_columnIndexOfCpf)
          val _tmpInstitutionName: String
          _tmpInstitutionName = _stmt.getText(_columnIndexOfInstitutionName)
          val _tmpEcclesiasticalRole: String
          _tmpEcclesiasticalRole = _stmt.getText(_columnIndexOfEcclesiasticalRole)
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpAuthCode: String
          _tmpAuthCode = _stmt.getText(_columnIndexOfAuthCode)
          val _tmpStatusLabel: String
          _tmpStatusLabel = _stmt.getText(_columnIndexOfStatusLabel)
          val _tmpApproved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfApproved).toInt()
          _tmpApproved = _tmp != 0
          val _tmpIssuedAt: Long
          _tmpIssuedAt = _stmt.getLong(_columnIndexOfIssuedAt)
          val _tmpValidUntil: Long
          _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          val _tmpVerificationUrl: String
          _tmpVerificationUrl = _stmt.getText(_columnIndexOfVerificationUrl)
          val _tmpPdfPath: String?
          if (_stmt.isNull(_columnIndexOfPdfPath)) {
            _tmpPdfPath = null
          } else {
            _tmpPdfPath = _stmt.getText(_columnIndexOfPdfPath)
          }
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          _item = DigitalIdCardEntity(_tmpId,_tmpStudentId,_tmpAttemptId,_tmpStudentCode,_tmpStudentName,_tmpCpf,_tmpInstitutionName,_tmpEcclesiasticalRole,_tmpPhotoPath,_tmpAuthCode,_tmpStatusLabel,_tmpApproved,_tmpIssuedAt,_tmpValidUntil,_tmpVerificationUrl,_tmpPdfPath,_tmpSyncStatus)
          _result.add(_item)
        }
        // Returned as is; the list holds only rows of the requested student.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the student's card with the largest issuedAt, or null when the student has none.
   * Example: for cards issued at 100 and 250, the card issued at 250 is returned.
   */
  public override suspend fun getLatestForStudent(studentId: Long): DigitalIdCardEntity? {
    val _sql: String = "SELECT * FROM carteirinhas WHERE studentId = ? ORDER BY issuedAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The one parameter is the student id, bound at position 1.
        _stmt.bindLong(_argIndex, studentId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfStudentCode: Int = getColumnIndexOrThrow(_stmt, "studentCode")
        val _columnIndexOfStudentName: Int = getColumnIndexOrThrow(_stmt, "studentName")
        val _columnIndexOfCpf: Int = getColumnIndexOrThrow(_stmt, "cpf")
        val _columnIndexOfInstitutionName: Int = getColumnIndexOrThrow(_stmt, "institutionName")
        val _columnIndexOfEcclesiasticalRole: Int = getColumnIndexOrThrow(_stmt, "ecclesiasticalRole")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfAuthCode: Int = getColumnIndexOrThrow(_stmt, "authCode")
        val _columnIndexOfStatusLabel: Int = getColumnIndexOrThrow(_stmt, "statusLabel")
        val _columnIndexOfApproved: Int = getColumnIndexOrThrow(_stmt, "approved")
        val _columnIndexOfIssuedAt: Int = getColumnIndexOrThrow(_stmt, "issuedAt")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfVerificationUrl: Int = getColumnIndexOrThrow(_stmt, "verificationUrl")
        val _columnIndexOfPdfPath: Int = getColumnIndexOrThrow(_stmt, "pdfPath")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _result: DigitalIdCardEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStudentId: Long
          _tmpStudentId = _stmt.getLong(_columnIndexOfStudentId)
          val _tmpAttemptId: Long
          _tmpAttemptId = _stmt.getLong(_columnIndexOfAttemptId)
          val _tmpStudentCode: String
          _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
          val _tmpStudentName: String
          _tmpStudentName = _stmt.getText(_columnIndexOfStudentName)
          val _tmpCpf: String
          _tmpCpf = _stmt.getText(_columnIndexOfCpf)
          val _tmpInstitutionName: String
          _tmpInstitutionName = _stmt.getText(_columnIndexOfInstitutionName)
          val _tmpEcclesiasticalRole: String
          _tmpEcclesiasticalRole = _stmt.getText(_columnIndexOfEcclesiasticalRole)
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpAuthCode: String
          _tmpAuthCode = _stmt.getText(_columnIndexOfAuthCode)
          val _tmpStatusLabel: String
          _tmpStatusLabel = _stmt.getText(_columnIndexOfStatusLabel)
          val _tmpApproved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfApproved).toInt()
          _tmpApproved = _tmp != 0
          val _tmpIssuedAt: Long
          _tmpIssuedAt = _stmt.getLong(_columnIndexOfIssuedAt)
          val _tmpValidUntil: Long
          _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          val _tmpVerificationUrl: String
          _tmpVerificationUrl = _stmt.getText(_columnIndexOfVerificationUrl)
          val _tmpPdfPath: String?
          if (_stmt.isNull(_columnIndexOfPdfPath)) {
            _tmpPdfPath = null
          } else {
            _tmpPdfPath = _stmt.getText(_columnIndexOfPdfPath)
          }
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          // Only reached when a row exists, so the entity is built from the newest card of the
          // student.
          _result = DigitalIdCardEntity(_tmpId,_tmpStudentId,_tmpAttemptId,_tmpStudentCode,_tmpStudentName,_tmpCpf,_tmpInstitutionName,_tmpEcclesiasticalRole,_tmpPhotoPath,_tmpAuthCode,_tmpStatusLabel,_tmpApproved,_tmpIssuedAt,_tmpValidUntil,_tmpVerificationUrl,_tmpPdfPath,_tmpSyncStatus)
        } else {
          // No card for this student: the caller receives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a card by exact authCode text and returns null when none matches.
   */
  public override suspend fun getByAuthCode(authCode: String): DigitalIdCardEntity? {
    // With no ORDER BY, if several rows share an authCode the query does not fix which of them is
    // returned.
    val _sql: String = "SELECT * FROM carteirinhas WHERE authCode = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bound as text, so the comparison is against the stored string value.
        _stmt.bindText(_argIndex, authCode)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfStudentCode: Int = getColumnIndexOrThrow(_stmt, "studentCode")
        val _columnIndexOfStudentName: Int = getColumnIndexOrThrow(_stmt, "studentName")
        val _columnIndexOfCpf: Int = getColumnIndexOrThrow(_stmt, "cpf")
        val _columnIndexOfInstitutionName: Int = getColumnIndexOrThrow(_stmt, "institutionName")
        val _columnIndexOfEcclesiasticalRole: Int = getColumnIndexOrThrow(_stmt, "ecclesiasticalRole")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfAuthCode: Int = getColumnIndexOrThrow(_stmt, "authCode")
        val _columnIndexOfStatusLabel: Int = getColumnIndexOrThrow(_stmt, "statusLabel")
        val _columnIndexOfApproved: Int = getColumnIndexOrThrow(_stmt, "approved")
        val _columnIndexOfIssuedAt: Int = getColumnIndexOrThrow(_stmt, "issuedAt")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfVerificationUrl: Int = getColumnIndexOrThrow(_stmt, "verificationUrl")
        val _columnIndexOfPdfPath: Int = getColumnIndexOrThrow(_stmt, "pdfPath")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _result: DigitalIdCardEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStudentId: Long
          _tmpStudentId = _stmt.getLong(_columnIndexOfStudentId)
          val _tmpAttemptId: Long
          _tmpAttemptId = _stmt.getLong(_columnIndexOfAttemptId)
          val _tmpStudentCode: String
          _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
          val _tmpStudentName: String
          _tmpStudentName = _stmt.getText(_columnIndexOfStudentName)
          val _tmpCpf: String
          _tmpCpf = _stmt.getText(_columnIndexOfCpf)
          val _tmpInstitutionName: String
          _tmpInstitutionName = _stmt.getText(_columnIndexOfInstitutionName)
          val _tmpEcclesiasticalRole: String
          _tmpEcclesiasticalRole = _stmt.getText(_columnIndexOfEcclesiasticalRole)
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpAuthCode: String
          _tmpAuthCode = _stmt.getText(_columnIndexOfAuthCode)
          val _tmpStatusLabel: String
          _tmpStatusLabel = _stmt.getText(_columnIndexOfStatusLabel)
          val _tmpApproved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfApproved).toInt()
          _tmpApproved = _tmp != 0
          val _tmpIssuedAt: Long
          _tmpIssuedAt = _stmt.getLong(_columnIndexOfIssuedAt)
          val _tmpValidUntil: Long
          _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          val _tmpVerificationUrl: String
          _tmpVerificationUrl = _stmt.getText(_columnIndexOfVerificationUrl)
          val _tmpPdfPath: String?
          if (_stmt.isNull(_columnIndexOfPdfPath)) {
            _tmpPdfPath = null
          } else {
            _tmpPdfPath = _stmt.getText(_columnIndexOfPdfPath)
          }
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          // The authCode read back here is the stored value of the matched row.
          _result = DigitalIdCardEntity(_tmpId,_tmpStudentId,_tmpAttemptId,_tmpStudentCode,_tmpStudentName,_tmpCpf,_tmpInstitutionName,_tmpEcclesiasticalRole,_tmpPhotoPath,_tmpAuthCode,_tmpStatusLabel,_tmpApproved,_tmpIssuedAt,_tmpValidUntil,_tmpVerificationUrl,_tmpPdfPath,_tmpSyncStatus)
        } else {
          // No card with this code exists, so the result is null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every card whose syncStatus is anything other than the exact text 'SYNCED', in an
   * order the query does not fix. Example: rows marked 'PENDING' and 'FAILED' are returned, and a
   * row marked 'SYNCED' is not.
   */
  public override suspend fun getPendingSync(): List<DigitalIdCardEntity> {
    // The status literal is written into the SQL text rather than bound, so this query always
    // compares against that one value and takes no parameters.
    val _sql: String = "SELECT * FROM carteirinhas WHERE syncStatus != 'SYNCED'"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfStudentCode: Int = getColumnIndexOrThrow(_stmt, "studentCode")
        val _columnIndexOfStudentName: Int = getColumnIndexOrThrow(_stmt, "studentName")
        val _columnIndexOfCpf: Int = getColumnIndexOrThrow(_stmt, "cpf")
        val _columnIndexOfInstitutionName: Int = getColumnIndexOrThrow(_stmt, "institutionName")
        val _columnIndexOfEcclesiasticalRole: Int = getColumnIndexOrThrow(_stmt, "ecclesiasticalRole")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfAuthCode: Int = getColumnIndexOrThrow(_stmt, "authCode")
        val _columnIndexOfStatusLabel: Int = getColumnIndexOrThrow(_stmt, "statusLabel")
        val _columnIndexOfApproved: Int = getColumnIndexOrThrow(_stmt, "approved")
        val _columnIndexOfIssuedAt: Int = getColumnIndexOrThrow(_stmt, "issuedAt")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfVerificationUrl: Int = getColumnIndexOrThrow(_stmt, "verificationUrl")
        val _columnIndexOfPdfPath: Int = getColumnIndexOrThrow(_stmt, "pdfPath")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _result: MutableList<DigitalIdCardEntity> = mutableListOf()
        // Collects all unsynced rows. If every card is synced, the loop never runs and the list is
        // empty.
        while (_stmt.step()) {
          val _item: DigitalIdCardEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStudentId: Long
          _tmpStudentId = _stmt.getLong(_columnIndexOfStudentId)
          val _tmpAttemptId: Long
          _tmpAttemptId = _stmt.getLong(_columnIndexOfAttemptId)
          val _tmpStudentCode: String
          _tmpStudentCode = _stmt.getText(_columnIndexOfStudentCode)
          val _tmpStudentName: String
          _tmpStudentName = _stmt.getText(_columnIndexOfStudentName)
          val _tmpCpf: String
          _tmpCpf = _stmt.getText(_columnIndexOfCpf)
          val _tmpInstitutionName: String
          _tmpInstitutionName = _stmt.getText(_columnIndexOfInstitutionName)
          val _tmpEcclesiasticalRole: String
          _tmpEcclesiasticalRole = _stmt.getText(_columnIndexOfEcclesiasticalRole)
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpAuthCode: String
          _tmpAuthCode = _stmt.getText(_columnIndexOfAuthCode)
          val _tmpStatusLabel: String
          _tmpStatusLabel = _stmt.getText(_columnIndexOfStatusLabel)
          val _tmpApproved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfApproved).toInt()
          _tmpApproved = _tmp != 0
          val _tmpIssuedAt: Long
          _tmpIssuedAt = _stmt.getLong(_columnIndexOfIssuedAt)
          val _tmpValidUntil: Long
          _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          val _tmpVerificationUrl: String
          _tmpVerificationUrl = _stmt.getText(_columnIndexOfVerificationUrl)
          val _tmpPdfPath: String?
          if (_stmt.isNull(_columnIndexOfPdfPath)) {
            _tmpPdfPath = null
          } else {
            _tmpPdfPath = _stmt.getText(_columnIndexOfPdfPath)
          }
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          // Rebuilds the full entity, including syncStatus, so the caller can see each row's
          // current status.
          _item = DigitalIdCardEntity(_tmpId,_tmpStudentId,_tmpAttemptId,_tmpStudentCode,_tmpStudentName,_tmpCpf,_tmpInstitutionName,_tmpEcclesiasticalRole,_tmpPhotoPath,_tmpAuthCode,_tmpStatusLabel,_tmpApproved,_tmpIssuedAt,_tmpValidUntil,_tmpVerificationUrl,_tmpPdfPath,_tmpSyncStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all cards of one student inside a writable transaction. A student with no cards
   * changes nothing and raises no error. Because observeAll watches this table, its collectors
   * receive a new list after the delete commits.
   */
  public override suspend fun deleteByStudent(studentId: Long): Unit {
    val _sql: String = "DELETE FROM carteirinhas WHERE studentId = ?"
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The student id fills the one parameter at position 1.
        _stmt.bindLong(_argIndex, studentId)
        // One step runs the whole DELETE. Its return value is ignored because the statement yields
        // no rows.
        _stmt.step()
      } finally {
        // The statement is closed even when the delete throws, and the transaction then rolls
        // back.
        _stmt.close()
      }
    }
  }

  /**
   * No field here needs a type converter. Every value is a Long, a String, a nullable String, or a
   * Boolean stored by hand as 0 or 1.
   */
  public companion object {
    /**
     * Empty list: no converter classes have to be supplied for this DAO.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
