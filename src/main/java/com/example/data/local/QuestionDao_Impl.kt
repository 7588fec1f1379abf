/*
 * Room implementation of QuestionDao over the `questoes` table. Questions carry their own ids, so
 * the bulk insert replaces a stored question with the same id. Both reads, the live Flow and the
 * one-shot list, use the one row reader in the companion and return the rows in table order.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Writes use the single insert adapter built in the constructor, and both insertAll and the module
 * rename run inside write transactions; getAll and count run read-only. observeAll gives the same
 * query to createFlow, which re-runs readQuestions when questoes changes, so insertAll or the
 * rename makes the list emit again. The id is an Int in the entity but is held as a 64-bit integer
 * in SQLite, so it is widened when bound and narrowed when read.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class QuestionDao_Impl(
  __db: RoomDatabase,
) : QuestionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfQuestionEntity: EntityInsertAdapter<QuestionEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfQuestionEntity = object : EntityInsertAdapter<QuestionEntity>() {
      // There is no nullif here, so ids are bound exactly as given and 0 is a real key. An
      // existing id has its text, options and explanation overwritten.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `questoes` (`id`,`moduleTag`,`questionText`,`optionA`,`optionB`,`optionC`,`optionD`,`correctOption`,`explanation`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: QuestionEntity) {
        // The Int id is widened to Long for binding; readQuestions narrows it back.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.moduleTag)
        statement.bindText(3, entity.questionText)
        statement.bindText(4, entity.optionA)
        statement.bindText(5, entity.optionB)
        statement.bindText(6, entity.optionC)
        statement.bindText(7, entity.optionD)
        statement.bindText(8, entity.correctOption)
        statement.bindText(9, entity.explanation)
      }
    }
  }

  public override fun observeAll(): Flow<List<QuestionEntity>> {
    val _sql: String = "SELECT * FROM questoes"
    return createFlow(__db, false, arrayOf("questoes")) { _connection ->
      readQuestions(_sql, _connection)
    }
  }

  public override suspend fun getAll(): List<QuestionEntity> {
    val _sql: String = "SELECT * FROM questoes"
    return performSuspending(__db, true, false) { _connection ->
      readQuestions(_sql, _connection)
    }
  }

  /**
   * The adapter binds and runs the statement once per question, all inside this one transaction,
   * and an empty list writes nothing.
   */
  public override suspend fun insertAll(questions: List<QuestionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuestionEntity.insert(_connection, questions)
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM questoes"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // COUNT(*) always yields one row, and the else branch returns 0 if none is stepped. The
        // count is read as a Long and narrowed to Int.
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The schema has no `top` column; the area name of a question is moduleTag.
   */
  public override suspend fun migrateModule3Nomenclature(): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.execSQL("UPDATE questoes SET moduleTag = 'CNH Bateria (treinar X convencional)' WHERE moduleTag = 'CNH Bateria'")
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    /**
     * Shared by observeAll and getAll. Indices are found by name, and the finally closes the
     * statement even if a row fails to map.
     */
    private fun readQuestions(_sql: String, _connection: SQLiteConnection): List<QuestionEntity> {
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfModuleTag: Int = getColumnIndexOrThrow(_stmt, "moduleTag")
        val _columnIndexOfQuestionText: Int = getColumnIndexOrThrow(_stmt, "questionText")
        val _columnIndexOfOptionA: Int = getColumnIndexOrThrow(_stmt, "optionA")
        val _columnIndexOfOptionB: Int = getColumnIndexOrThrow(_stmt, "optionB")
        val _columnIndexOfOptionC: Int = getColumnIndexOrThrow(_stmt, "optionC")
        val _columnIndexOfOptionD: Int = getColumnIndexOrThrow(_stmt, "optionD")
        val _columnIndexOfCorrectOption: Int = getColumnIndexOrThrow(_stmt, "correctOption")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _result: MutableList<QuestionEntity> = mutableListOf()
        while (_stmt.step()) {
          // The arguments are positional and must follow QuestionEntity's parameter order; toInt
          // reverses the widening done at bind time.
          _result.add(QuestionEntity(
            _stmt.getLong(_columnIndexOfId).toInt(),
            _stmt.getText(_columnIndexOfModuleTag),
            _stmt.getText(_columnIndexOfQuestionText),
            _stmt.getText(_columnIndexOfOptionA),
            _stmt.getText(_columnIndexOfOptionB),
            _stmt.getText(_columnIndexOfOptionC),
            _stmt.getText(_columnIndexOfOptionD),
            _stmt.getText(_columnIndexOfCorrectOption),
            _stmt.getText(_columnIndexOfExplanation)))
        }
        return _result
      } finally {
        _stmt.close()
      }
    }
  }
}
