/*
 * Holds the exam attempt rules and the user-facing Portuguese texts tied to them. A cycle allows
 * three failures, and a professor must release each new attempt from the first failure on. After
 * the third failure, the student is told to redo the course from Module 1.
 */
package com.example.data.local

object ExamAttemptPolicy {
    const val MAX_FAILURES_PER_CYCLE = 3

    /** Falha a partir da qual é necessária a liberação do professor. */
    const val PROFESSOR_RELEASE_REQUIRED_AT_FAILURE = 1

    /** Mensagem canônica — falha na 1ª tentativa. */
    const val FIRST_FAILURE_BLOCK_MESSAGE =
        "Para ter uma nova oportunidade de realizar a prova, entre em contato com o professor e solicite a liberação de uma nova tentativa."

    /** Mensagem canônica — falha na 2ª tentativa. */
    const val SECOND_FAILURE_BLOCK_MESSAGE =
        "Para ter uma nova oportunidade de realizar a prova, entre em contato com o professor e solicite a liberação de uma nova tentativa."

    /** Mensagem canônica — falha na 3ª tentativa (limite atingido; recomeço do curso). */
    const val THIRD_FAILURE_REDO_MESSAGE =
        "O limite de três tentativas da Prova Oficial foi atingido e você não alcançou a aprovação. " +
            "Para continuar sua formação, será necessário realizar novamente o curso completo, começando pelo Módulo 1."

    /**
     * Same text as THIRD_FAILURE_REDO_MESSAGE.
     */
    const val COURSE_REDO_MESSAGE =
        "O limite de três tentativas da Prova Oficial foi atingido e você não alcançou a aprovação. " +
            "Para continuar sua formação, será necessário realizar novamente o curso completo, começando pelo Módulo 1."

    /**
     * Shown once the three modules are done again, asking the student to request professor release
     * of the third attempt.
     */
    const val POST_REDO_PROFESSOR_RELEASE_MESSAGE =
        "Você concluiu novamente os três módulos do curso. " +
            "Para liberar a terceira tentativa da Prova Oficial, entre em contato com o professor e solicite a liberação."

    /**
     * These confirmation texts are shown once a second or third attempt is released, and both
     * point to the ATIVAR PROVA button.
     */
    const val SECOND_ATTEMPT_RELEASED_SUCCESS_MESSAGE =
        "Nova tentativa (2ª tentativa) autorizada com sucesso! O botão ATIVAR PROVA já está disponível no Portal do Aluno."

    const val THIRD_ATTEMPT_RELEASED_SUCCESS_MESSAGE =
        "Terceira tentativa autorizada com sucesso! O botão ATIVAR PROVA já está disponível no Portal do Aluno."

    /**
     * Same text as FIRST_FAILURE_BLOCK_MESSAGE.
     */
    const val FIRST_FAILURE_MOTIVATIONAL_MESSAGE =
        "Para ter uma nova oportunidade de realizar a prova, entre em contato com o professor e solicite a liberação de uma nova tentativa."
}
