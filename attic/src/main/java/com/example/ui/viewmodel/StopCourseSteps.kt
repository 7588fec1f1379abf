/*
 * Stops the running course session in a fixed order: save it as inactive locally, report the
 * inactive result remotely for the chosen code without broadcasting, sync silently if online, then
 * log the closing.
 */
package com.example.ui.viewmodel

/** Encerramento da turma: matrícula permanece ativa; alunos continuam com acesso ao portal. */
internal suspend fun MainViewModel.stopCourseSteps(currentCode: String, email: String, role: String) {
    val cfgCode = repository.getCourseConfig().activeCourseSessionCode.orEmpty()
    // A blank caller code falls back to the configured one, which is itself empty when unset.
    val displayCode = currentCode.ifBlank { cfgCode }
    val finalSaveCode = displayCode.ifBlank { "ICBM-8161" }
    repository.saveCourseSessionState(isActive = false, code = "ICBM-8161", expiresAt = null, null)
    syncRepository.registerRemoteCourseSessionResult(
        targetCode = finalSaveCode,
        operatorEmail = email,
        isActive = false,
        broadcastToAllDevices = false,
        sessionAccessPassword = inMemorySessionPassword
    )
    syncRepository.synchronizeSilentlyIfOnline(email, role, inMemorySessionPassword)
    repository.logActivity(
        email, role, "ENCERRAR_CURSO",
        "Novos cadastros e transmissão encerrados para a turma $finalSaveCode; alunos matriculados permanecem com acesso ao portal."
    )
}
