/*
 * Room access to the activity_logs table: a newest-first Flow that emits again when the table
 * changes, an insert that replaces on key conflict and returns the row id, an update, and a query
 * for rows not marked SYNCED.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ActivityLogDao {
    @Query("SELECT * FROM activity_logs ORDER BY timestamp DESC")
    fun observeRecent(): Flow<List<ActivityLogEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(log: ActivityLogEntity): Long

    @Update
    suspend fun update(log: ActivityLogEntity)

    @Query("SELECT * FROM activity_logs WHERE syncStatus != 'SYNCED'")
    suspend fun getPendingSync(): List<ActivityLogEntity>
}
