/*
 * Reads and writes digital ID card rows in Room: newest-first listings by issuedAt, lookups by
 * student or auth code, and rows whose syncStatus is anything but SYNCED.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DigitalIdCardDao {
    /**
     * The Flow emits the whole list again whenever the table changes; getAll is the one-shot form.
     */
    @Query("SELECT * FROM digital_id_cards ORDER BY issuedAt DESC")
    fun observeAll(): Flow<List<DigitalIdCardEntity>>

    @Query("SELECT * FROM digital_id_cards ORDER BY issuedAt DESC")
    suspend fun getAll(): List<DigitalIdCardEntity>

    @Query("SELECT * FROM digital_id_cards WHERE studentId = :studentId ORDER BY issuedAt DESC")
    suspend fun getByStudent(studentId: Long): List<DigitalIdCardEntity>

    /**
     * Returns null when the student has no card; otherwise the row with the highest issuedAt wins.
     */
    @Query("SELECT * FROM digital_id_cards WHERE studentId = :studentId ORDER BY issuedAt DESC LIMIT 1")
    suspend fun getLatestForStudent(studentId: Long): DigitalIdCardEntity?

    @Query("SELECT * FROM digital_id_cards WHERE authCode = :authCode LIMIT 1")
    suspend fun getByAuthCode(authCode: String): DigitalIdCardEntity?

    @Query("SELECT * FROM digital_id_cards WHERE syncStatus != 'SYNCED'")
    suspend fun getPendingSync(): List<DigitalIdCardEntity>

    @Insert
    suspend fun insert(card: DigitalIdCardEntity): Long

    @Update
    suspend fun update(card: DigitalIdCardEntity)

    @Query("DELETE FROM digital_id_cards WHERE studentId = :studentId")
    suspend fun deleteByStudent(studentId: Long)
}
