/*
 * Room DAO for a single course configuration row, read once or observed as a Flow, and written
 * through a replace-on-conflict upsert.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CourseConfigDao {
    /**
     * Both queries read only the row with id 1 and yield null until such a row exists.
     */
    @Query("SELECT * FROM course_config WHERE id = 1")
    fun observeConfig(): Flow<CourseConfigEntity?>

    @Query("SELECT * FROM course_config WHERE id = 1")
    suspend fun getConfig(): CourseConfigEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(config: CourseConfigEntity)
}
