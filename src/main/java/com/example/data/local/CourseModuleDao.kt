/*
 * Room data access for the course_modules table: observeAll emits a new module list, sorted by
 * orderIndex, whenever the table changes, while the other queries are one-shot suspend calls.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CourseModuleDao {
    @Query("SELECT * FROM course_modules ORDER BY orderIndex ASC")
    fun observeAll(): Flow<List<CourseModuleEntity>>

    @Query("SELECT * FROM course_modules ORDER BY orderIndex ASC")
    suspend fun getAll(): List<CourseModuleEntity>

    /**
     * Returns null when no module has that id.
     */
    @Query("SELECT * FROM course_modules WHERE id = :moduleId LIMIT 1")
    suspend fun getById(moduleId: Int): CourseModuleEntity?

    @Query("SELECT COUNT(*) FROM course_modules")
    suspend fun count(): Int

    /**
     * A row whose primary key already exists is replaced, so inserting the same list again
     * overwrites the stored modules instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(modules: List<CourseModuleEntity>)

    @Update
    suspend fun update(module: CourseModuleEntity)
}
