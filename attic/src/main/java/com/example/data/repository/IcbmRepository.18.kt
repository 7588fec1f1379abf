/*
 * Looks up students for login and account recovery through the database's student DAO, and loads
 * exam questions through its question DAO. Recovery first reuses the login lookup, then falls back
 * to an email match.
 */
package com.example.data.repository

import com.example.core.util.BrazilianValidators
import com.example.data.local.AppDatabase
import com.example.data.local.QuestionEntity
import com.example.data.local.StudentEntity

class IcbmRepository(
    private val db: AppDatabase
) {

    suspend fun findStudentByCodeOrCpf(query: String): StudentEntity? {
        val term = query.trim()
        // A blank or whitespace-only query returns null without touching the database.
        if (term.isEmpty()) return null
        val studentDao = db.studentDao()
        // A student-code match wins, so the CPF path runs only when no student has this code.
        studentDao.getByCode(term)?.let { return it }
        // Fall back to CPF lookup when the query holds exactly 11 digits
        val cleaned = BrazilianValidators.digitsOnly(term)
        if (cleaned.length != 11) return null
        // The lookup uses formatCpf's masked form, so input typed with or without punctuation
        // reaches the same row.
        val masked = BrazilianValidators.formatCpf(cleaned)
        return db.studentDao().getByCpf(masked)
    }

    /**
     * Recuperação: mesmos identificadores que o login + e-mail cadastrado (qualquer aluno com e-mail coincidente, ignorando maiúsculas/minúsculas).
     */
    suspend fun findStudentByRecoveryQuery(query: String): StudentEntity? {
        val term = query.trim()
        if (term.isEmpty()) return null
        findStudentByCodeOrCpf(term)?.let { return it }
        // Only terms containing "@" are tried as emails. Every student is loaded and the first
        // case-insensitive match in getAll order is returned, so duplicate emails resolve to that
        // one.
        if (!term.contains("@")) return null
        val all = db.studentDao().getAll()
        return all.firstOrNull { it.email.equals(term, ignoreCase = true) }
    }

    suspend fun getExamQuestionsOfficial(): List<QuestionEntity> =
        db.questionDao().getAll()

    suspend fun getExamQuestionsShuffled(): List<QuestionEntity> =
        db.questionDao().getAll()
}
