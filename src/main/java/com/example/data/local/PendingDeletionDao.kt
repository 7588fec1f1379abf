/*
 * Room access to the pending_deletions table, which records deleted students, looks them up by
 * code and removes them by code in bulk.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PendingDeletionDao {
    /**
     * With IGNORE, Room returns -1 instead of a row id when the insert is skipped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(deletion: PendingDeletionEntity): Long

    @Query("DELETE FROM pending_deletions WHERE studentCode IN (:codes)")
    suspend fun deleteByCodes(codes: List<String>)

    @Query("SELECT * FROM pending_deletions WHERE studentCode = :studentCode LIMIT 1")
    suspend fun getByStudentCode(studentCode: String): PendingDeletionEntity?

    @Query("SELECT * FROM pending_deletions")
    suspend fun getAll(): List<PendingDeletionEntity>
}
