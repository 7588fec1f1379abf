/*
 * Scores a student's final exam attempt and persists the result through the DAOs of the
 * AppDatabase passed in. submitExamAttempt runs eligibility guards that return an Error before
 * anything is written. It then grades the first 20 questions by id, inserts the attempt, updates
 * the student's status and cycle fields, generates documents and writes activity logs. Every later
 * step works from the student row fetched at the start or from its updated copy.
 */
package com.example.data.repository

import com.example.data.local.AppDatabase
import com.example.data.local.CourseConfigEntity
import com.example.data.local.ExamAttemptEntity
import org.json.JSONArray
import org.json.JSONObject

class IcbmRepository(private val db: AppDatabase) {

    // Checks the student's eligibility, scores the answers, saves the attempt and updates the student,
    // then logs the outcome.
    suspend fun submitExamAttempt(
        studentId: Long,
        startedAt: Long,
        finishedAt: Long,
        answers: List<ExamAnswerSubmission>,
        actorEmail: String,
        actorRole: String
    ): ActionResult<ExamAttemptEntity> {
        // The guards run in this order and the first one that fails returns its Error, so
        // reordering them changes which message the student sees. No attempt or student change is
        // saved in any of these cases.
        val student = db.studentDao().getById(studentId)
            ?: return ActionResult.Error("Aluno não encontrado.")
        if (student.isStudentBlocked()) {
            return ActionResult.Error("STATUS: ALUNO BLOQUEADO. Seu acesso ao sistema de Capelania ICBM está bloqueado.")
        }
        if (student.isExpired(finishedAt)) {
            return ActionResult.Error("Autorização de curso expirada. Procure o professor para renovação.")
        }
        if (student.status == "APROVADO") {
            return ActionResult.Error("Este aluno já foi aprovado na Prova Oficial.")
        }
        if (student.isCourseRedoPending()) {
            return ActionResult.Error(
                "O limite de três tentativas da Prova Oficial foi atingido e você não alcançou a aprovação. " +
                    "Para continuar sua formação, será necessário realizar novamente o curso completo, começando pelo Módulo 1."
            )
        }
        if (!student.allModulesCompleted()) {
            return ActionResult.Error("Conclua os Módulos 1, 2 e 3 antes de realizar a prova final.")
        }
        if (student.needsProfessorExamRelease(finishedAt)) {
            return ActionResult.Error(student.examBlockedMessage(finishedAt))
        }
        if (!student.examAuthorized) {
            return ActionResult.Error("Prova ainda não liberada para esta matrícula.")
        }
        val windowEnd = student.examWindowEndsAt
        // A null window end skips this check. Otherwise a submission is accepted up to 60_000 ms
        // past the end, measured with the device clock rather than finishedAt.
        if (windowEnd != null && System.currentTimeMillis() > windowEnd + 60_000) {
            return ActionResult.Error("O tempo de 20 minutos para a prova foi encerrado. Solicite nova liberação ao professor.")
        }

        // Only the first 20 questions by ascending id are graded, and answers to any other
        // question id are ignored. If two submissions share a questionId, associateBy keeps the
        // later one.
        val questions = db.questionDao().getAll().sortedBy { it.id }.take(20)
        val answerMap = answers.associateBy { it.questionId }
        var correct = 0
        val summaryArray = JSONArray()
        for (q in questions) {
            // An unanswered question is graded with an empty chosen value and still gets a summary
            // entry. The comparison ignores letter case.
            val chosen = answerMap[q.id]?.selectedOption.orEmpty()
            val isCorrect = chosen.equals(q.correctOption, ignoreCase = true)
            if (isCorrect) correct++
            summaryArray.put(JSONObject().apply {
                put("questionId", q.id)
                put("chosen", chosen)
                put("correct", q.correctOption)
                put("isCorrect", isCorrect)
            })
        }
        // maxOf keeps the divisor at least 1, so an empty question bank gives total 1 and score 0.
        // The percent is truncated, so 13 of 19 correct is 68.42 and is stored as 68.
        val total = maxOf(questions.size, 1)
        val wrong = total - correct
        val scorePercent = ((correct * 100.0) / total).toInt()

        // When no config row is stored, a default CourseConfigEntity supplies the passing
        // threshold.
        val config = db.courseConfigDao().getConfig() ?: CourseConfigEntity()
        val approved = scorePercent >= config.passingScorePercent

        val previousAttempts = db.examAttemptDao().getByStudent(studentId)
        // Numbering continues from the student's highest stored attemptNumber. Stored attempts 1
        // and 2 give 3, and a student with none gets 1.
        val attemptNumber = (previousAttempts.maxOfOrNull { it.attemptNumber } ?: 0) + 1
        // A 25-minute span (1500 s) is stored as 1200, and a reversed span is stored as 1.
        val durationSeconds = ((finishedAt - startedAt) / 1000).coerceIn(1, 1200)

        val attempt = ExamAttemptEntity(
            studentId = studentId,
            studentCode = student.studentCode,
            studentName = student.fullName,
            attemptNumber = attemptNumber,
            startedAt = startedAt,
            finishedAt = finishedAt,
            durationSeconds = durationSeconds,
            totalQuestions = total,
            correctAnswers = correct,
            wrongAnswers = wrong,
            scorePercent = scorePercent,
            passingScorePercent = config.passingScorePercent,
            passed = approved,
            answersSummaryJson = summaryArray.toString(),
            updatedAt = finishedAt,
            syncStatus = "PENDING_CREATE"
        )
        val attemptId = db.examAttemptDao().insert(attempt)
        // The copy carries the generated row id so the documents and the returned result refer to
        // the stored attempt.
        val savedAttempt = attempt.copy(id = attemptId)

        // 1ª reprovação no ciclo bloqueia a prova até liberação do professor; as seguintes reiniciam o curso
        // no Módulo 1 em um novo ciclo.
        val updatedStudent = when {
            approved -> student.copy(
                examAuthorized = false,
                examWindowEndsAt = null,
                retryExamReleased = false,
                failedAttemptsInCycle = 0,
                requiresCourseRedo = false,
                status = "APROVADO",
                updatedAt = finishedAt,
                syncStatus = "PENDING_UPDATE"
            )
            // This branch is taken when the student had already failed once in this cycle (1 + 1 =
            // 2). It clears all module progress, reopens only Module 1, advances studyCycle and
            // sets requiresCourseRedo. Earlier attempts are left untouched.
            student.failedAttemptsInCycle + 1 != 1 -> {
                student.copy(
                    module1Unlocked = true,
                    module1StartedAt = null,
                    module1CompletedAt = null,
                    module1Score = null,
                    module2Unlocked = false,
                    module2StartedAt = null,
                    module2CompletedAt = null,
                    module2Score = null,
                    module3Unlocked = false,
                    module3StartedAt = null,
                    module3CompletedAt = null,
                    module3Score = null,
                    examAuthorized = false,
                    examWindowEndsAt = null,
                    retryExamReleased = false,
                    studyCycle = student.studyCycle + 1,
                    failedAttemptsInCycle = 2,
                    requiresCourseRedo = true,
                    courseProgressJson = null,
                    lastLessonId = null,
                    progressPercent = 0,
                    status = "REPROVADO_LIMITE_TENTATIVAS",
                    updatedAt = finishedAt,
                    syncStatus = "PENDING_UPDATE"
                )
            }
            else -> student.copy(
                examAuthorized = false,
                examWindowEndsAt = null,
                retryExamReleased = false,
                failedAttemptsInCycle = 1,
                requiresCourseRedo = false,
                status = "REPROVADO",
                updatedAt = finishedAt,
                syncStatus = "PENDING_UPDATE"
            )
        }
        // The student is saved before documents and logs, so the later branches read the post-exam
        // state from updatedStudent.
        db.studentDao().update(updatedStudent)

        // An ID card is generated for every outcome, while the certificate is generated only on
        // approval.
        generateAndSaveDigitalIdCard(updatedStudent, savedAttempt)
        if (approved) generateAndSaveCertificate(updatedStudent, savedAttempt, config)
        val outcome = when {
            approved -> "APROVADO"
            updatedStudent.requiresCourseRedo -> "REPROVADO – LIMITE DE TENTATIVAS ATINGIDO (reinício automático para o Módulo 1, ciclo ${updatedStudent.studyCycle}; histórico preservado)"
            updatedStudent.needsProfessorExamRelease(finishedAt) -> {
                "REPROVADO (1ª reprovação — prova bloqueada até liberação do professor em APLICAR PROVA para 2ª tentativa)"
            }
            else -> "REPROVADO"
        }
        // The restart log is written only when the course was reset, and it comes before the
        // general exam log.
        if (updatedStudent.requiresCourseRedo) {
            logActivity(
                actorEmail, actorRole, "REINICIO_AUTOMATICO_CURSO",
                "Aluno ${student.studentCode} reprovou na nova tentativa no ciclo ${student.studyCycle}. Curso reiniciado automaticamente para o Módulo 1 (ciclo ${updatedStudent.studyCycle}) com histórico preservado."
            )
        }
        logActivity(
            actorEmail, actorRole, "PROVA_FINALIZADA",
            "Tentativa #$attemptNumber de ${student.studentCode}: $correct/$total ($scorePercent%) — $outcome."
        )
        val msg = when {
            approved -> "PARABÉNS! Você foi aprovado na Prova Oficial do Curso de Capelania ICBM."
            updatedStudent.requiresCourseRedo ->
                "O limite de três tentativas da Prova Oficial foi atingido e você não alcançou a aprovação. " +
                    "Para continuar sua formação, será necessário realizar novamente o curso completo, começando pelo Módulo 1."
            updatedStudent.needsProfessorExamRelease(finishedAt) -> updatedStudent.examBlockedMessage(finishedAt)
            else -> ""
        }
        // Failed attempts also return Success because the attempt was recorded. msg is empty when
        // no branch above applies.
        return ActionResult.Success(savedAttempt, msg)
    }
}
