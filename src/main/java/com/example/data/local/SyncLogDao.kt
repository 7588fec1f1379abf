/*
 * Room access to the sincronizacoes table: a live Flow of the sync history, newest first, and an
 * insert for the record written after each run.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncLogDao {
    @Query("SELECT * FROM sincronizacoes ORDER BY timestamp DESC")
    fun observeAll(): Flow<List<SyncLogEntity>>

    @Insert
    suspend fun insert(log: SyncLogEntity): Long
}
