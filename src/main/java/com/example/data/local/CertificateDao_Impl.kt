/*
 * Stores and reads certificate rows in the SQLite table `certificados` through Room, mapping each
 * row to a CertificateEntity with sixteen columns. Writes (insert, update, deleteByStudent) run on
 * a writable connection inside a transaction via performSuspending. One-shot reads run read-only
 * and outside a transaction. observeAll returns a Flow that Room re-queries whenever a write
 * touches `certificados`, so the three write methods here are what refresh its collectors. Every
 * read prepares a statement, resolves column indexes by name, steps through rows and closes the
 * statement in a finally block, so a mapping failure never leaks the statement.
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

/**
 * Implements CertificateDao on one RoomDatabase. Its two entity adapters are built once in init
 * and reused by every insert and update call.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CertificateDao_Impl(
  __db: RoomDatabase,
) : CertificateDao {
  /**
   * Every query and write in this class obtains its connection through this database, either via
   * performSuspending or via createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Builds and binds the INSERT OR REPLACE statement for insert.
   */
  private val __insertAdapterOfCertificateEntity: EntityInsertAdapter<CertificateEntity>

  /**
   * Builds and binds the UPDATE OR ABORT statement keyed by id for update.
   */
  private val __updateAdapterOfCertificateEntity: EntityDeleteOrUpdateAdapter<CertificateEntity>
  /**
   * Both adapters must be assigned here, because the vals have no initializers and insert and
   * update dereference them.
   */
  init {
    this.__db = __db
    // Under INSERT OR REPLACE, a row that clashes on the primary key or another uniqueness
    // constraint is deleted and then written again with the new values, instead of failing the
    // insert.
    this.__insertAdapterOfCertificateEntity = object : EntityInsertAdapter<CertificateEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new row id.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `certificados` (`id`,`studentId`,`attemptId`,`studentCode`,`studentName`,`maskedCpf`,`courseName`,`workloadHours`,`authCode`,`signerName`,`signerRole`,`completedAt`,`issuedAt`,`verificationUrl`,`pdfPath`,`syncStatus`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions 1 to 16 follow the column list in the query text exactly. Adding,
      // removing or reordering a column means changing both places together, or values land in the
      // wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: CertificateEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.studentId)
        statement.bindLong(3, entity.attemptId)
        statement.bindText(4, entity.studentCode)
        statement.bindText(5, entity.studentName)
        statement.bindText(6, entity.maskedCpf)
        statement.bindText(7, entity.courseName)
        // workloadHours is an Int on the entity but is bound as a 64-bit integer. The read paths
        // narrow it back with toInt().
        statement.bindLong(8, entity.workloadHours.toLong())
        statement.bindText(9, entity.authCode)
        statement.bindText(10, entity.signerName)
        statement.bindText(11, entity.signerRole)
        statement.bindLong(12, entity.completedAt)
        statement.bindLong(13, entity.issuedAt)
        statement.bindText(14, entity.verificationUrl)
        // pdfPath is the only nullable column. Null is written as SQL NULL, not as text, so the
        // read paths can detect it with isNull.
        val _tmpPdfPath: String? = entity.pdfPath
        if (_tmpPdfPath == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpPdfPath)
        }
        // syncStatus is always bound as non-null text. getPendingSync filters on this value.
        statement.bindText(16, entity.syncStatus)
      }
    }
    // UPDATE OR ABORT makes a constraint violation roll back this statement and raise an error. If
    // no row has the given id, the statement changes nothing and reports no error.
    this.__updateAdapterOfCertificateEntity = object : EntityDeleteOrUpdateAdapter<CertificateEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `certificados` SET `id` = ?,`studentId` = ?,`attemptId` = ?,`studentCode` = ?,`studentName` = ?,`maskedCpf` = ?,`courseName` = ?,`workloadHours` = ?,`authCode` = ?,`signerName` = ?,`signerRole` = ?,`completedAt` = ?,`issuedAt` = ?,`verificationUrl` = ?,`pdfPath` = ?,`syncStatus` = ? WHERE `id` = ?"

      // Positions 1 to 16 match the SET list in the same order as the insert binding. Position 17
      // feeds the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: CertificateEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.studentId)
        statement.bindLong(3, entity.attemptId)
        statement.bindText(4, entity.studentCode)
        statement.bindText(5, entity.studentName)
        statement.bindText(6, entity.maskedCpf)
        statement.bindText(7, entity.courseName)
        statement.bindLong(8, entity.workloadHours.toLong())
        statement.bindText(9, entity.authCode)
        statement.bindText(10, entity.signerName)
        statement.bindText(11, entity.signerRole)
        statement.bindLong(12, entity.completedAt)
        statement.bindLong(13, entity.issuedAt)
        statement.bindText(14, entity.verificationUrl)
        val _tmpPdfPath: String? = entity.pdfPath
        if (_tmpPdfPath == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpPdfPath)
        }
        statement.bindText(16, entity.syncStatus)
        // The WHERE clause uses the entity's own id, which is also written back at position 1. The
        // row is therefore located and rewritten under the same key, and the update cannot move it
        // to a new id.
        statement.bindLong(17, entity.id)
      }
    }
  }

  /**
   * Returns the SQLite row id of the written row. When certificate.id is 0, nullif makes SQLite
   * choose the id, so the returned value is the only way to learn it. When a nonzero id replaces
   * an existing row, that same id comes back.
   */
  public override suspend fun insert(certificate: CertificateEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCertificateEntity.insertAndReturnId(_connection, certificate)
    _result
  }

  /**
   * Runs in a write transaction. The count of affected rows from handle is discarded, so callers
   * cannot tell a matched row from a missing one.
   */
  public override suspend fun update(certificate: CertificateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCertificateEntity.handle(_connection, certificate)
  }

  /**
   * Lists every certificate, newest issuedAt first. For example, rows issued at 300, 100 and 200
   * come out as 300, 200, 100. Rows with equal issuedAt have no defined relative order.
   */
  public override fun observeAll(): Flow<List<CertificateEntity>> {
    val _sql: String = "SELECT * FROM certificados ORDER BY issuedAt DESC"
    // The array names the tables Room watches. A committed write to `certificados` re-runs this
    // block and emits a fresh list. The second argument keeps each run outside a transaction.
    return createFlow(__db, false, arrayOf("certificados")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Each run of the block prepares its own statement, and the finally block closes it even
      // when a column lookup or row read throws.
      try {
        // Indexes are looked up by column name instead of being assumed from SELECT * position. A
        // missing column makes the lookup throw before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfStudentCode: Int = getColumnIndexOrThrow(_stmt, "studentCode")
        val _columnIndexOfStudentName: Int = getColumnIndexOrThrow(_stmt, "studentName")
        val _columnIndexOfMaskedCpf: Int = getColumnIndexOrThrow(_stmt, "maskedCpf")
        val _columnIndexOfCourseName: Int = getColumnIndexOrThrow(_stmt, "courseName")
        val _columnIndexOfWorkloadHours: Int = getColumnIndexOrThrow(_stmt, "workloadHours")
        val _columnIndexOfAuthCode: Int = getColumnIndexOrThrow(_stmt, "authCode")
        val _columnIndexOfSignerName: Int = getColumnIndexOrThrow(_stmt, "signerName")
        val _columnIndexOfSignerRole: Int = getColumnIndexOrThrow(_stmt, "signerRole")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfIssuedAt: Int = getColumnIndexOrThrow(_stmt, "issuedAt")
        val _columnIndexOfVerificationUrl: Int = getColumnIndexOrThrow(_stmt, "verificationUrl")
        val _columnIndexOfPdfPath: Int = getColumnIndexOrThrow(_stmt, "pdfPath")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        // A query that matches nothing yields an empty list, not null.
        val _result: MutableList<CertificateEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one. Each pass therefore
        // builds exactly one entity per row.
        while (_stmt.step()) {
          val _item: CertificateEntity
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
          val _tmpMaskedCpf: String
          _tmpMaskedCpf = _stmt.getText(_columnIndexOfMaskedCpf)
          val _tmpCourseName: String
          _tmpCourseName = _stmt.getText(_columnIndexOfCourseName)
          val _tmpWorkloadHours: Int
          // Narrows the stored 64-bit value back to the entity's Int field, matching the widening
          // done when binding.
          _tmpWorkloadHours = _stmt.getLong(_columnIndexOfWorkloadHours).toInt()
          val _tmpAuthCode: String
          _tmpAuthCode = _stmt.getText(_columnIndexOfAuthCode)
          val _tmpSignerName: String
          _tmpSignerName = _stmt.getText(_columnIndexOfSignerName)
          val _tmpSignerRole: String
          _tmpSignerRole = _stmt.getText(_columnIndexOfSignerRole)
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpIssuedAt: Long
          _tmpIssuedAt = _stmt.getLong(_columnIndexOfIssuedAt)
          val _tmpVerificationUrl: String
          _tmpVerificationUrl = _stmt.getText(_columnIndexOfVerificationUrl)
          // Checks isNull before reading, so a stored NULL becomes a Kotlin null instead of being
          // read through getText.
          val _tmpPdfPath: String?
          if (_stmt.isNull(_columnIndexOfPdfPath)) {
            _tmpPdfPath = null
          } else {
            _tmpPdfPath = _stmt.getText(_columnIndexOfPdfPath)
          }
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          // The constructor arguments are positional and must follow the entity's parameter order,
          // which matches the table's column order used by the adapters.
          _item = CertificateEntity(_tmpId,_tmpStudentId,_tmpAttemptId,_tmpStudentCode,_tmpStudentName,_tmpMaskedCpf,_tmpCourseName,_tmpWorkloadHours,_tmpAuthCode,_tmpSignerName,_tmpSignerRole,_tmpCompletedAt,_tmpIssuedAt,_tmpVerificationUrl,_tmpPdfPath,_tmpSyncStatus)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing here releases the prepared statement before the list is emitted.
        _stmt.close()
      }
    }
  }

  /**
   * Returns all certificates of one student, newest issuedAt first. An unknown studentId gives an
   * empty list.
   */
  public override suspend fun getByStudent(studentId: Long): List<CertificateEntity> {
    val _sql: String = "SELECT * FROM certificados WHERE studentId = ? ORDER BY issuedAt DESC"
    // The first argument marks the connection read-only and the second skips a transaction,
    // because this query only reads a single statement.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the only placeholder, which is index 1 in SQLite's 1-based parameter numbering.
        _stmt.bindLong(_argIndex, studentId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfStudentCode: Int = getColumnIndexOrThrow(_stmt, "studentCode")
        val _columnIndexOfStudentName: Int = getColumnIndexOrThrow(_stmt, "studentName")
        val _columnIndexOfMaskedCpf: Int = getColumnIndexOrThrow(_stmt, "maskedCpf")
        val _columnIndexOfCourseName: Int = getColumnIndexOrThrow(_stmt, "courseName")
        val _columnIndexOfWorkloadHours: Int = getColumnIndexOrThrow(_stmt, "workloadHours")
        val _columnIndexOfAuthCode: Int = getColumnIndexOrThrow(_stmt, "authCode")
        val _columnIndexOfSignerName: Int = getColumnIndexOrThrow(_stmt, "signerName")
        val _columnIndexOfSignerRole: Int = getColumnIndexOrThrow(_stmt, "signerRole")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfIssuedAt: Int = getColumnIndexOrThrow(_stmt, "issuedAt")
        val _columnIndexOfVerificationUrl: Int = getColumnIndexOrThrow(_stmt, "verificationUrl")
        val _columnIndexOfPdfPath: Int = getColumnIndexOrThrow(_stmt, "pdfPath")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _result: MutableList<CertificateEntity> = mutableListOf()
        // Same row-to-entity mapping as observeAll. The only difference is the WHERE filter on
        // studentId.
        while (_stmt.step()) {
          val _item: CertificateEntity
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
          val _tmpMaskedCpf: String
          _tmpMaskedCpf = _stmt.getText(_columnIndexOfMaskedCpf)
          val _tmpCourseName: String
          _tmpCourseName = _stmt.getText(_columnIndexOfCourseName)
          val _tmpWorkloadHours: Int
          _tmpWorkloadHours = _stmt.getLong(_columnIndexOfWorkloadHours).toInt()
          val _tmpAuthCode: String
          _tmpAuthCode = _stmt.getText(_columnIndexOfAuthCode)
          val _tmpSignerName: String
          _tmpSignerName = _stmt.getText(_columnIndexOfSignerName)
          val _tmpSignerRole: String
          _tmpSignerRole = _stmt.getText(_columnIndexOfSignerRole)
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpIssuedAt: Long
          _tmpIssuedAt = _stmt.getLong(_columnIndexOfIssuedAt)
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
          _item = CertificateEntity(_tmpId,_tmpStudentId,_tmpAttemptId,_tmpStudentCode,_tmpStudentName,_tmpMaskedCpf,_tmpCourseName,_tmpWorkloadHours,_tmpAuthCode,_tmpSignerName,_tmpSignerRole,_tmpCompletedAt,_tmpIssuedAt,_tmpVerificationUrl,_tmpPdfPath,_tmpSyncStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same ordering as getByStudent, but stops at the first row. With issuedAt values 100 and 250,
   * the 250 row is returned.
   */
  public override suspend fun getLatestForStudent(studentId: Long): CertificateEntity? {
    // ORDER BY runs before LIMIT 1, so the single row kept is the one with the greatest issuedAt
    // for that student.
    val _sql: String = "SELECT * FROM certificados WHERE studentId = ? ORDER BY issuedAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, studentId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfStudentCode: Int = getColumnIndexOrThrow(_stmt, "studentCode")
        val _columnIndexOfStudentName: Int = getColumnIndexOrThrow(_stmt, "studentName")
        val _columnIndexOfMaskedCpf: Int = getColumnIndexOrThrow(_stmt, "maskedCpf")
        val _columnIndexOfCourseName: Int = getColumnIndexOrThrow(_stmt, "courseName")
        val _columnIndexOfWorkloadHours: Int = getColumnIndexOrThrow(_stmt, "workloadHours")
        val _columnIndexOfAuthCode: Int = getColumnIndexOrThrow(_stmt, "authCode")
        val _columnIndexOfSignerName: Int = getColumnIndexOrThrow(_stmt, "signerName")
        val _columnIndexOfSignerRole: Int = getColumnIndexOrThrow(_stmt, "signerRole")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfIssuedAt: Int = getColumnIndexOrThrow(_stmt, "issuedAt")
        val _columnIndexOfVerificationUrl: Int = getColumnIndexOrThrow(_stmt, "verificationUrl")
        val _columnIndexOfPdfPath: Int = getColumnIndexOrThrow(_stmt, "pdfPath")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        // The step() call that follows decides the result. A row present produces an entity, and
        // an empty result produces null.
        val _result: CertificateEntity?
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
          val _tmpMaskedCpf: String
          _tmpMaskedCpf = _stmt.getText(_columnIndexOfMaskedCpf)
          val _tmpCourseName: String
          _tmpCourseName = _stmt.getText(_columnIndexOfCourseName)
          val _tmpWorkloadHours: Int
          _tmpWorkloadHours = _stmt.getLong(_columnIndexOfWorkloadHours).toInt()
          val _tmpAuthCode: String
          _tmpAuthCode = _stmt.getText(_columnIndexOfAuthCode)
          val _tmpSignerName: String
          _tmpSignerName = _stmt.getText(_columnIndexOfSignerName)
          val _tmpSignerRole: String
          _tmpSignerRole = _stmt.getText(_columnIndexOfSignerRole)
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpIssuedAt: Long
          _tmpIssuedAt = _stmt.getLong(_columnIndexOfIssuedAt)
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
          _result = CertificateEntity(_tmpId,_tmpStudentId,_tmpAttemptId,_tmpStudentCode,_tmpStudentName,_tmpMaskedCpf,_tmpCourseName,_tmpWorkloadHours,_tmpAuthCode,_tmpSignerName,_tmpSignerRole,_tmpCompletedAt,_tmpIssuedAt,_tmpVerificationUrl,_tmpPdfPath,_tmpSyncStatus)
        } else {
          // Null means no certificate exists for this student.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a certificate by its authCode text. The comparison is an exact text match on the
   * bound value.
   */
  public override suspend fun getByAuthCode(authCode: String): CertificateEntity? {
    // There is no ORDER BY, so if several rows share an authCode, SQLite returns whichever it
    // reaches first, and that choice is not specified.
    val _sql: String = "SELECT * FROM certificados WHERE authCode = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bound as text because authCode is a String column. Room binds the value as a parameter,
        // so its contents are never parsed as SQL.
        _stmt.bindText(_argIndex, authCode)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfStudentCode: Int = getColumnIndexOrThrow(_stmt, "studentCode")
        val _columnIndexOfStudentName: Int = getColumnIndexOrThrow(_stmt, "studentName")
        val _columnIndexOfMaskedCpf: Int = getColumnIndexOrThrow(_stmt, "maskedCpf")
        val _columnIndexOfCourseName: Int = getColumnIndexOrThrow(_stmt, "courseName")
        val _columnIndexOfWorkloadHours: Int = getColumnIndexOrThrow(_stmt, "workloadHours")
        val _columnIndexOfAuthCode: Int = getColumnIndexOrThrow(_stmt, "authCode")
        val _columnIndexOfSignerName: Int = getColumnIndexOrThrow(_stmt, "signerName")
        val _columnIndexOfSignerRole: Int = getColumnIndexOrThrow(_stmt, "signerRole")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfIssuedAt: Int = getColumnIndexOrThrow(_stmt, "issuedAt")
        val _columnIndexOfVerificationUrl: Int = getColumnIndexOrThrow(_stmt, "verificationUrl")
        val _columnIndexOfPdfPath: Int = getColumnIndexOrThrow(_stmt, "pdfPath")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _result: CertificateEntity?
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
          val _tmpMaskedCpf: String
          _tmpMaskedCpf = _stmt.getText(_columnIndexOfMaskedCpf)
          val _tmpCourseName: String
          _tmpCourseName = _stmt.getText(_columnIndexOfCourseName)
          val _tmpWorkloadHours: Int
          _tmpWorkloadHours = _stmt.getLong(_columnIndexOfWorkloadHours).toInt()
          val _tmpAuthCode: String
          _tmpAuthCode = _stmt.getText(_columnIndexOfAuthCode)
          val _tmpSignerName: String
          _tmpSignerName = _stmt.getText(_columnIndexOfSignerName)
          val _tmpSignerRole: String
          _tmpSignerRole = _stmt.getText(_columnIndexOfSignerRole)
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpIssuedAt: Long
          _tmpIssuedAt = _stmt.getLong(_columnIndexOfIssuedAt)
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
          _result = CertificateEntity(_tmpId,_tmpStudentId,_tmpAttemptId,_tmpStudentCode,_tmpStudentName,_tmpMaskedCpf,_tmpCourseName,_tmpWorkloadHours,_tmpAuthCode,_tmpSignerName,_tmpSignerRole,_tmpCompletedAt,_tmpIssuedAt,_tmpVerificationUrl,_tmpPdfPath,_tmpSyncStatus)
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
   * Returns every row whose syncStatus is not the literal text SYNCED, in no specified order. For
   * example, a row marked PENDING is included and one marked SYNCED is left out.
   */
  public override suspend fun getPendingSync(): List<CertificateEntity> {
    // The comparison is against a fixed string literal, so whatever code marks rows as synced must
    // write exactly this text for them to drop out of this list.
    val _sql: String = "SELECT * FROM certificados WHERE syncStatus != 'SYNCED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfStudentCode: Int = getColumnIndexOrThrow(_stmt, "studentCode")
        val _columnIndexOfStudentName: Int = getColumnIndexOrThrow(_stmt, "studentName")
        val _columnIndexOfMaskedCpf: Int = getColumnIndexOrThrow(_stmt, "maskedCpf")
        val _columnIndexOfCourseName: Int = getColumnIndexOrThrow(_stmt, "courseName")
        val _columnIndexOfWorkloadHours: Int = getColumnIndexOrThrow(_stmt, "workloadHours")
        val _columnIndexOfAuthCode: Int = getColumnIndexOrThrow(_stmt, "authCode")
        val _columnIndexOfSignerName: Int = getColumnIndexOrThrow(_stmt, "signerName")
        val _columnIndexOfSignerRole: Int = getColumnIndexOrThrow(_stmt, "signerRole")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfIssuedAt: Int = getColumnIndexOrThrow(_stmt, "issuedAt")
        val _columnIndexOfVerificationUrl: Int = getColumnIndexOrThrow(_stmt, "verificationUrl")
        val _columnIndexOfPdfPath: Int = getColumnIndexOrThrow(_stmt, "pdfPath")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _result: MutableList<CertificateEntity> = mutableListOf()
        // Each matching row is mapped like the other list queries and added in the order SQLite
        // returns it.
        while (_stmt.step()) {
          val _item: CertificateEntity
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
          val _tmpMaskedCpf: String
          _tmpMaskedCpf = _stmt.getText(_columnIndexOfMaskedCpf)
          val _tmpCourseName: String
          _tmpCourseName = _stmt.getText(_columnIndexOfCourseName)
          val _tmpWorkloadHours: Int
          _tmpWorkloadHours = _stmt.getLong(_columnIndexOfWorkloadHours).toInt()
          val _tmpAuthCode: String
          _tmpAuthCode = _stmt.getText(_columnIndexOfAuthCode)
          val _tmpSignerName: String
          _tmpSignerName = _stmt.getText(_columnIndexOfSignerName)
          val _tmpSignerRole: String
          _tmpSignerRole = _stmt.getText(_columnIndexOfSignerRole)
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpIssuedAt: Long
          _tmpIssuedAt = _stmt.getLong(_columnIndexOfIssuedAt)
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
          _item = CertificateEntity(_tmpId,_tmpStudentId,_tmpAttemptId,_tmpStudentCode,_tmpStudentName,_tmpMaskedCpf,_tmpCourseName,_tmpWorkloadHours,_tmpAuthCode,_tmpSignerName,_tmpSignerRole,_tmpCompletedAt,_tmpIssuedAt,_tmpVerificationUrl,_tmpPdfPath,_tmpSyncStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every certificate of one student in a write transaction. A studentId with no rows
   * deletes nothing and raises no error. Because the write touches `certificados`, observeAll
   * collectors receive a new list afterwards.
   */
  public override suspend fun deleteByStudent(studentId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM certificados WHERE studentId = ?"
    // use closes the statement after it runs, even if step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, studentId)
      // One step executes the DELETE. The Boolean it returns is ignored because a DELETE produces
      // no rows.
      _stmt.step()
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to Long, Int or String, so no type
     * converter classes are needed to build this DAO.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
