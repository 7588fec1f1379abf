/*
 * Declares the Retrofit client for the remote server: each suspend method maps to one endpoint,
 * and most paths fix an action query parameter that picks the operation on a shared script. Only
 * calls without an Authorization header (status, setup status, initial setup, login, public slide
 * state) can be used before a token exists; every other call needs the caller to pass one. Every
 * method returns a Retrofit Response, so HTTP error codes show up as isSuccessful false with a
 * null body instead of exceptions. Connection failures still throw from the suspend call.
 */
package com.example.data.remote

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface IcbmSyncApi {
    /**
     * Decodes the body as an untyped map, so callers must cast each value they read and check its
     * type first.
     */
    @GET("status.php")
    suspend fun checkStatus(): Response<Map<String, Any>>

    /**
     * The header value is sent exactly as given, so any scheme prefix must already be in the
     * string; this holds for every bearerToken parameter below.
     */
    @POST("sync.php")
    suspend fun synchronize(
        @Header("Authorization") bearerToken: String,
        @Body payload: SyncRequestDto
    ): Response<SyncResponseDto>
    
    /**
     * The path is resolved against the Retrofit base URL, and the action query is part of the
     * fixed template, so one script serves all the auth methods below.
     */
    @GET("auth.php?action=setup_status")
    suspend fun checkSetupStatus(): Response<RemoteAuthResponseDto>

    /**
     * Takes no header, so it can run before any account exists; it returns the same response type
     * as login and me.
     */
    @POST("auth.php?action=setup_initial")
    suspend fun setupInitialRemote(
        @Body payload: RemoteInitialSetupRequestDto
    ): Response<RemoteAuthResponseDto>

    @POST("auth.php?action=login")
    suspend fun loginRemote(
        @Body payload: RemoteAuthLoginRequestDto
    ): Response<RemoteAuthResponseDto>

    /**
     * Sends no body; the token in the header alone identifies the session being closed.
     */
    @POST("auth.php?action=logout")
    suspend fun logoutRemote(
        @Header("Authorization") bearerToken: String
    ): Response<RemoteGenericResponseDto>

    @POST("auth.php?action=change_password")
    suspend fun changePasswordRemote(
        @Header("Authorization") bearerToken: String,
        @Body payload: RemoteChangePasswordRequestDto
    ): Response<RemoteGenericResponseDto>

    @GET("auth.php?action=me")
    suspend fun getCurrentActorRemote(
        @Header("Authorization") bearerToken: String
    ): Response<RemoteAuthResponseDto>

    @GET("auth.php?action=list_users")
    suspend fun listUsersRemote(
        @Header("Authorization") bearerToken: String
    ): Response<RemoteUsersListResponseDto>

    @GET("auth.php?action=security_logs")
    suspend fun getSecurityLogsRemote(
        @Header("Authorization") bearerToken: String
    ): Response<RemoteSecurityLogsResponseDto>

    @POST("auth.php?action=save_user")
    suspend fun saveUserRemote(
        @Header("Authorization") bearerToken: String,
        @Body payload: RemoteSaveUserRequestDto
    ): Response<RemoteGenericResponseDto>

    @POST("auth.php?action=toggle_block")
    suspend fun toggleBlockRemote(
        @Header("Authorization") bearerToken: String,
        @Body payload: RemoteToggleBlockRequestDto
    ): Response<RemoteGenericResponseDto>

    /**
     * The request target has a default when the caller does not set one. Missing response fields
     * come back as empty strings and ok as false, so callers should check ok and non-empty
     * handoffToken and url before using them.
     */
    @POST("auth.php?action=intercessor_web_handoff")
    suspend fun createIntercessorWebHandoff(
        @Header("Authorization") bearerToken: String,
        @Body payload: IntercessorHandoffRequestDto
    ): Response<IntercessorHandoffResponseDto>

    // Course session
    @POST("session.php")
    suspend fun registerCourseSession(
        @Header("Authorization") bearerToken: String,
        @Body payload: RemoteSessionRequestDto
    ): Response<RemoteSessionResponseDto>

    // Professor Location
    @POST("location.php?action=save")
    suspend fun saveProfessorLocation(
        @Header("Authorization") bearerToken: String,
        @Body payload: ProfessorLocationDto
    ): Response<LocationResponseDto>

    @GET("location.php?action=get")
    suspend fun getProfessorLocation(
        @Header("Authorization") bearerToken: String,
        @Query("professorEmail") professorEmail: String
    ): Response<LocationResponseDto>

    /**
     * The cep value is appended and encoded the same way as professorEmail above.
     */
    @GET("location.php?action=cep")
    suspend fun lookupCepFromServer(
        @Header("Authorization") bearerToken: String,
        @Query("cep") cep: String
    ): Response<CepLookupDto>

    @POST("audio.php?action=command")
    suspend fun sendAudioCommand(
        @Header("Authorization") bearerToken: String,
        @Body payload: RemoteAudioCommandRequestDto
    ): Response<RemoteAudioCommandResponseDto>

    // ICBM backup/restore endpoints
    @POST("backup.php?action=create")
    suspend fun createServerBackup(
        @Header("Authorization") bearerToken: String
    ): Response<ServerBackupCreateResponseDto>

    @GET("backup.php?action=list")
    suspend fun listServerBackups(
        @Header("Authorization") bearerToken: String
    ): Response<ServerBackupListResponseDto>

    /**
     * Unlike create and list, restore sends a request body, which ServerRestoreRequestDto
     * describes.
     */
    @POST("backup.php?action=restore")
    suspend fun restoreServerBackup(
        @Header("Authorization") bearerToken: String,
        @Body payload: ServerRestoreRequestDto
    ): Response<RemoteGenericResponseDto>

    @POST("backup.php?action=update_baseline")
    suspend fun updateServerBaseline(
        @Header("Authorization") bearerToken: String
    ): Response<RemoteGenericResponseDto>

    @GET("backup.php?action=verify_integrity")
    suspend fun verifyServerIntegrity(
        @Header("Authorization") bearerToken: String
    ): Response<ServerIntegrityResponseDto>

    /**
     * Takes no header, so the public slide state can be read without a token, unlike state_prof
     * below.
     */
    @GET("slide.php?action=public_state")
    suspend fun getPublicSlideState(): Response<SlideStateResponseDto>

    @GET("slide.php?action=state_prof")
    suspend fun getProfessorSlideState(
        @Header("Authorization") bearerToken: String
    ): Response<SlideStateResponseDto>

    /**
     * Toggle and control both return the full slide state, so callers can refresh from the
     * response without a second request.
     */
    @POST("slide.php?action=toggle_slide")
    suspend fun toggleProfessorSlide(
        @Header("Authorization") bearerToken: String,
        @Body payload: SlideToggleRequestDto
    ): Response<SlideStateResponseDto>

    @POST("slide.php?action=control")
    suspend fun sendProfessorSlideControl(
        @Header("Authorization") bearerToken: String,
        @Body payload: SlideControlRequestDto
    ): Response<SlideStateResponseDto>

    // Prayer and Testimonies
    @GET("oracao_testemunho.php?action=list_oracoes")
    suspend fun listPrayerRequestsRemote(
        @Header("Authorization") bearerToken: String
    ): Response<PrayerOrTestimonyListResponseDto>

    @GET("oracao_testemunho.php?action=list_testemunhos")
    suspend fun listTestimoniesRemote(
        @Header("Authorization") bearerToken: String
    ): Response<PrayerOrTestimonyListResponseDto>

    /**
     * These actions share sync.php with synchronize, but each uses its own request and response
     * type pair.
     */
    @POST("sync.php?action=toggle_module")
    suspend fun toggleModuleReleaseRemote(
        @Header("Authorization") bearerToken: String,
        @Body payload: RemoteToggleModuleRequestDto
    ): Response<RemoteToggleModuleResponseDto>

    @POST("sync.php?action=complete_student_module")
    suspend fun completeStudentModuleRemote(
        @Header("Authorization") bearerToken: String,
        @Body payload: RemoteCompleteStudentModuleRequestDto
    ): Response<RemoteCompleteStudentModuleResponseDto>

    @POST("sync.php?action=set_student_blocked")
    suspend fun setStudentBlockedRemote(
        @Header("Authorization") bearerToken: String,
        @Body payload: RemoteSetStudentBlockedRequestDto
    ): Response<RemoteSetStudentBlockedResponseDto>

    @POST("sync.php?action=authorize_exam_retake")
    suspend fun authorizeExamRetakeRemote(
        @Header("Authorization") bearerToken: String,
        @Body payload: RemoteAuthorizeExamRetakeRequestDto
    ): Response<RemoteAuthorizeExamRetakeResponseDto>
}
