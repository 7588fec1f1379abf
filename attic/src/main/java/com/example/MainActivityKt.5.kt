/*
 * Two composable route bodies each check the signed-in user before showing their screen, then pass
 * the screen callbacks that forward to MainViewModel or NavHostController. The registration route
 * shows its screen only to the role PROFESSOR and otherwise sends the user to login. The
 * management route admits a professor or anyone holding one of three student permissions, and
 * otherwise goes back. When it is admitted, it loads students, exam attempts and questions once.
 * Every callback is wrapped in remember keyed by the view model or nav controller, so
 * recompositions reuse the same lambda instances.
 */
package com.example

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.data.local.AdminPermissions
import com.example.data.local.ExamAttemptEntity
import com.example.data.local.QuestionEntity
import com.example.data.local.StudentEntity
import com.example.data.local.UserEntity
import com.example.data.repository.StudentRegistrationInput
import com.example.server.LiveExamProgress
import com.example.ui.screens.StudentRegistrationScreen
import com.example.ui.screens.StudentsManagementScreen
import com.example.ui.viewmodel.MainViewModel

// The student registration screen route and the students management screen route,
// with their callbacks.

@Composable
private fun AnimatedContentScope.StudentRegistrationContent(
    navController: NavHostController,
    viewModel: MainViewModel,
    currentUser: State<UserEntity?>,
    networkStatus: State<NetworkStatusInfo>,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
) {
    val profUser = chamarIcbmRootLambda2(currentUser)
    // A null user also fails this check, since null?.role is null rather than "PROFESSOR".
    if (profUser?.role != "PROFESSOR") {
        // LaunchedEffect(Unit) runs the navigation once as a side effect instead of during
        // composition. popUpTo(0) clears the whole back stack, so pressing back cannot return
        // here.
        LaunchedEffect(Unit) { navController.navigate("login") { popUpTo(0) } }
        // Returning early means the registration screen is never composed for a rejected user.
        return
    }
    val isOnline = chamarIcbmRootLambda4(networkStatus).isOnline
    // Keying remember on viewModel keeps the same lambda identity unless the view model instance
    // changes, which avoids needless recomposition of the screen.
    val onLookupCep = remember(viewModel) { { cepValue: String, onResult: (String?) -> Unit -> viewModel.lookupCep(cepValue, onResult) } }
    val onCopyPhoto = remember(viewModel) { { context: android.content.Context, uri: android.net.Uri -> viewModel.copyUriToInternalPhoto(context, uri) } }
    val onNormalizePhoto = remember(viewModel) { { context: android.content.Context, path: String -> viewModel.normalizeCameraPhoto(context, path) } }
    val onRegisterStudent = remember(viewModel) { { input: StudentRegistrationInput, onSuccess: (String?) -> Unit, onError: (String?, String?) -> Unit -> viewModel.registerStudent(input, onSuccess, onError) } }
    // popBackStack returns a Boolean, so the trailing Unit makes this lambda match a () -> Unit
    // callback.
    val onStudentRegistrationBack = remember(navController) { { navController.popBackStack(); Unit } }

    StudentRegistrationScreen(
        isOnline = isOnline,
        onLookupCep = onLookupCep,
        onCopyPhoto = onCopyPhoto,
        onNormalizePhoto = onNormalizePhoto,
        onRegister = onRegisterStudent,
        onBack = onStudentRegistrationBack
    )
}

@Composable
private fun AnimatedContentScope.StudentsManagementContent(
    navController: NavHostController,
    viewModel: MainViewModel,
    currentUser: State<UserEntity?>,
    students: State<List<StudentEntity>>,
    attempts: State<List<ExamAttemptEntity>>,
    questions: State<List<QuestionEntity>>,
    liveExams: State<Map<String, LiveExamProgress>>,
    networkStatus: State<NetworkStatusInfo>,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
) {
    val adminUser = chamarIcbmRootLambda2(currentUser)
    // For example, a non-professor holding only VIEW_STUDENTS passes, while a user with none of
    // the three permissions is sent back. After this check adminUser is known to be non-null.
    if (adminUser == null || (adminUser.role != "PROFESSOR" && !AdminPermissions.hasPermission(adminUser, "VIEW_STUDENTS") && !AdminPermissions.hasPermission(adminUser, "EDIT_STUDENTS") && !AdminPermissions.hasPermission(adminUser, "DELETE_STUDENTS"))) {
        LaunchedEffect(Unit) { navController.popBackStack() }
        return
    }

    // Keyed on Unit, these three loads run once when the route enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadStudents()
        viewModel.loadExamAttempts()
        viewModel.loadQuestions()
    }

    // These flags come only from the permission checks. The role is passed separately as
    // currentRole.
    val canEdit = AdminPermissions.hasPermission(adminUser, "EDIT_STUDENTS")
    val canDelete = AdminPermissions.hasPermission(adminUser, "DELETE_STUDENTS")
    val currentStudents = chamarIcbmRootLambda24(students)
    val currentAttempts = chamarIcbmRootLambda26(attempts)
    val currentQuestions = chamarIcbmRootLambda25(questions)
    val currentLiveExams = chamarIcbmRootLambda6(liveExams)
    val isOnline = chamarIcbmRootLambda4(networkStatus).isOnline
    val onSetModuleAccess = remember(viewModel) { { studentId: Long, moduleNum: Int, access: Boolean -> viewModel.setModuleAccess(studentId, moduleNum, access) } }
    val onCompleteModule = remember(viewModel) { { studentId: Long, moduleNum: Int -> viewModel.completeModuleForStudent(studentId, moduleNum) } }
    val onAuthorizeFinal = remember(viewModel) { { studentId: Long -> viewModel.authorizeFinalExam(studentId) } }
    val onRetakeAuthorize = remember(viewModel) { { studentId: Long -> viewModel.authorizeRetake(studentId) } }
    val onRenewValidity = remember(viewModel) { { id: Long -> viewModel.renewStudentValidity(id) } }
    val onApplyExam = remember(viewModel) { { viewModel.applyExamSimultaneously() } }
    // The route string is built from the id, so an examId of 42 navigates to "exam/42".
    val onOpenExamNav = remember(navController) { { examId: Long -> navController.navigate("exam/$examId") } }
    val onUpdateStudent = remember(viewModel) { { st: StudentEntity -> viewModel.updateStudentByAdmin(st) } }
    val onDeleteStudent = remember(viewModel) { { st: StudentEntity -> viewModel.deleteStudentByAdmin(st) } }
    // This adapts the screen's entity-based callback to the view model's id-based
    // setStudentBlocked.
    val onSetStudentBlocked = remember(viewModel) { { st: StudentEntity, blocked: Boolean -> viewModel.setStudentBlocked(st.id, blocked) } }
    val onRegisterStudentNav = remember(navController) { { navController.navigate("register_student") } }

    // onBack is remembered inline in the same way as the registration back action, with a trailing
    // Unit for the same reason.
    StudentsManagementScreen(
        currentRole = adminUser.role,
        canEdit = canEdit,
        canDelete = canDelete,
        students = currentStudents,
        attempts = currentAttempts,
        questions = currentQuestions,
        liveExamProgress = currentLiveExams,
        isOnline = isOnline,
        onSetModuleAccess = onSetModuleAccess,
        onCompleteModule = onCompleteModule,
        onAuthorizeFinalExam = onAuthorizeFinal,
        onAuthorizeRetake = onRetakeAuthorize,
        onRenewValidity = onRenewValidity,
        onApplyExamSimultaneously = onApplyExam,
        onOpenExamForStudent = onOpenExamNav,
        onUpdateStudent = onUpdateStudent,
        onDeleteStudent = onDeleteStudent,
        onSetStudentBlocked = onSetStudentBlocked,
        onRegisterStudent = onRegisterStudentNav,
        onBack = remember(navController) { { navController.popBackStack(); Unit } }
    )
}
