/*
 * Room access to the questions table, with a live Flow and a one-shot read, a bulk upsert, a count
 * and an in-place rewrite of one top value.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QuestionDao {
    @Query("SELECT * FROM questions")
    fun observeAll(): Flow<List<QuestionEntity>>

    @Query("SELECT * FROM questions")
    suspend fun getAll(): List<QuestionEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(questions: List<QuestionEntity>)

    @Query("SELECT COUNT(*) FROM questions")
    suspend fun count(): Int

    /**
     * Matches the old value exactly, so running it again changes nothing.
     */
    @Query("UPDATE questions SET top = 'CNH Bateria (treinar X convencional)' WHERE top = 'CNH Bateria'")
    suspend fun migrateModule3Nomenclature()
}
