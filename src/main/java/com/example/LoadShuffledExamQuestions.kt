/*
 * Suspends while the view model's getShuffledExamQuestions runs, returning its question entities
 * unchanged.
 */
package com.example

import com.example.data.local.QuestionEntity
import com.example.ui.viewmodel.MainViewModel

suspend fun loadShuffledExamQuestions(viewModel: MainViewModel): List<QuestionEntity> {
    return viewModel.getShuffledExamQuestions()
}
