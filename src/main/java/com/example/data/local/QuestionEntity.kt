/*
 * Room row for one multiple-choice question of the final exam: the module area it belongs to, the
 * question text, four options, the letter of the correct one and the explanation shown afterwards.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "questoes")
data class QuestionEntity(
    @PrimaryKey val id: Int,
    val moduleTag: String,
    val questionText: String,
    val optionA: String,
    val optionB: String,
    val optionC: String,
    val optionD: String,
    val correctOption: String, // "A", "B", "C" ou "D"
    val explanation: String
)
