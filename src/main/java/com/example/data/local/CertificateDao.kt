/*
 * Room DAO for certificate rows: a live Flow of all certificates, lookups by student or
 * authentication code, insert-or-replace, update, sync retrieval and per-student delete.
 * Newest-first ordering relies on issuedAt.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CertificateDao {
    @Query("SELECT * FROM certificados ORDER BY issuedAt DESC")
    fun observeAll(): Flow<List<CertificateEntity>>

    @Query("SELECT * FROM certificados WHERE studentId = :studentId ORDER BY issuedAt DESC")
    suspend fun getByStudent(studentId: Long): List<CertificateEntity>

    /**
     * LIMIT 1 returns one row even if codes repeat, and null when none match.
     */
    @Query("SELECT * FROM certificados WHERE authCode = :authCode LIMIT 1")
    suspend fun getByAuthCode(authCode: String): CertificateEntity?

    @Query("SELECT * FROM certificados WHERE studentId = :studentId ORDER BY issuedAt DESC LIMIT 1")
    suspend fun getLatestForStudent(studentId: Long): CertificateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(certificate: CertificateEntity): Long

    @Update
    suspend fun update(certificate: CertificateEntity)

    /**
     * Returns rows never sent and rows that failed, oldest id first, so a sync can retry both in
     * creation order.
     */
    @Query("SELECT * FROM certificados WHERE syncStatus = 'PENDING' OR syncStatus = 'ERROR' ORDER BY id ASC")
    suspend fun getPendingSync(): List<CertificateEntity>

    /**
     * Removes every certificate of that student, and does nothing when there are none.
     */
    @Query("DELETE FROM certificados WHERE studentId = :studentId")
    suspend fun deleteByStudent(studentId: Long)
}
