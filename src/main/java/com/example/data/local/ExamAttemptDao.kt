/*
 * Room access to exam attempts: per-student lists by attemptNumber, a global list by completedAt,
 * single-attempt lookup, and rows still awaiting sync.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ExamAttemptDao {
    /**
     * Highest attemptNumber comes first, so the first element is the latest attempt; the list is
     * empty when there are none.
     */
    @Query("SELECT * FROM exam_attempts WHERE studentId = :studentId ORDER BY attemptNumber DESC")
    suspend fun getByStudent(studentId: Long): List<ExamAttemptEntity>

    @Query("SELECT * FROM exam_attempts WHERE studentId = :studentId ORDER BY attemptNumber DESC")
    fun observeByStudent(studentId: Long): Flow<List<ExamAttemptEntity>>

    @Query("SELECT * FROM exam_attempts ORDER BY completedAt DESC")
    fun observeAll(): Flow<List<ExamAttemptEntity>>

    /**
     * Returns null when that student has no attempt with this number.
     */
    @Query("SELECT * FROM exam_attempts WHERE studentId = :studentId AND attemptNumber = :attemptNumber LIMIT 1")
    suspend fun getByStudentAndAttempt(studentId: Long, attemptNumber: Int): ExamAttemptEntity?

    @Insert
    suspend fun insert(attempt: ExamAttemptEntity): Long

    @Update
    suspend fun update(attempt: ExamAttemptEntity)

    /**
     * Any status other than SYNCED counts as pending.
     */
    @Query("SELECT * FROM exam_attempts WHERE syncStatus != 'SYNCED'")
    suspend fun getPendingSync(): List<ExamAttemptEntity>

    /**
     * Deletes all of the student's attempts at once.
     */
    @Query("DELETE FROM exam_attempts WHERE studentId = :studentId")
    suspend fun deleteByStudent(studentId: Long)
}
