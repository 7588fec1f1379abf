/*
 * Room access to the alunos table: live Flows of all students or one by id, one-shot lookups by
 * id, code, CPF (as stored or digits only) and e-mail, rows awaiting sync, and insert, update and
 * delete. Newest enrolment comes first in the full lists.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface StudentDao {
    @Query("SELECT * FROM alunos ORDER BY enrolledAt DESC")
    fun observeAll(): Flow<List<StudentEntity>>

    @Query("SELECT * FROM alunos ORDER BY enrolledAt DESC")
    suspend fun getAll(): List<StudentEntity>

    @Query("SELECT * FROM alunos WHERE id = :id")
    fun observeById(id: Long): Flow<StudentEntity?>

    @Query("SELECT * FROM alunos WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): StudentEntity?

    /**
     * The code is compared without regard to letter case.
     */
    @Query("SELECT * FROM alunos WHERE UPPER(studentCode) = UPPER(:code) LIMIT 1")
    suspend fun getByCode(code: String): StudentEntity?

    @Query("SELECT * FROM alunos WHERE cpf = :cpf LIMIT 1")
    suspend fun getByCpf(cpf: String): StudentEntity?

    /**
     * Matches the stored CPF with dots, hyphens and spaces removed against a digits-only value.
     */
    @Query("SELECT * FROM alunos WHERE REPLACE(REPLACE(REPLACE(cpf, '.', ''), '-', ''), ' ', '') = :cpfDigits LIMIT 1")
    suspend fun getByCpfDigits(cpfDigits: String): StudentEntity?

    @Query("SELECT * FROM alunos WHERE LOWER(TRIM(email)) = LOWER(TRIM(:email)) LIMIT 1")
    suspend fun getByEmail(email: String): StudentEntity?

    @Query("SELECT * FROM alunos WHERE syncStatus != 'SYNCED'")
    suspend fun getPendingSync(): List<StudentEntity>

    @Insert
    suspend fun insert(student: StudentEntity): Long

    @Update
    suspend fun update(student: StudentEntity)

    @Delete
    suspend fun delete(student: StudentEntity)
}
