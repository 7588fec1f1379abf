/*
 * Room access to the licenca_users table: Flow queries for listing users or finding one by role,
 * suspend lookups by email, login or id, and insert, update, delete and count calls, which must
 * run in a coroutine.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {
    /**
     * Emits the whole user list again, sorted by name, each time the table changes.
     */
    @Query("SELECT * FROM licenca_users ORDER BY name ASC")
    fun observeAll(): Flow<List<UserEntity>>

    /**
     * Emits only the alphabetically first user with this role, or null when no row has it.
     */
    @Query("SELECT * FROM licenca_users WHERE role = :role ORDER BY name ASC LIMIT 1")
    fun observeByRole(role: String): Flow<UserEntity?>

    @Query("SELECT * FROM licenca_users WHERE email = :email LIMIT 1")
    suspend fun getByEmail(email: String): UserEntity?

    @Query("SELECT * FROM licenca_users WHERE (email = :identifier OR login = :identifier) LIMIT 1")
    suspend fun getByEmailOrLogin(identifier: String): UserEntity?

    @Query("SELECT * FROM licenca_users WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): UserEntity?

    @Query("SELECT * FROM licenca_users WHERE role = 'PROFESSOR' ORDER BY createdAt ASC LIMIT 1")
    suspend fun getPrimaryProfessor(): UserEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(user: UserEntity): Long

    @Update
    suspend fun update(user: UserEntity)

    @Delete
    suspend fun delete(user: UserEntity)

    @Query("SELECT COUNT(*) FROM licenca_users")
    suspend fun count(): Int
}
