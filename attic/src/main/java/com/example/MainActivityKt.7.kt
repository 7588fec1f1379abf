/*
 * Three composable route bodies read the current user from a State and decide access by role
 * string or AdminPermissions. Each then either composes its screen with MainViewModel callbacks or
 * launches a guard effect built from the NavHostController. State values are read through the
 * chamarIcbmRoot lambda helpers rather than directly. Every screen closes by popping the back
 * stack, and the exam route first clears stored local progress.
 */
package com.example

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import com.example.data.local.AdminPermissions
import com.example.data.local.CourseConfigEntity
import com.example.data.local.DigitalIdCardEntity
import com.example.data.local.ExamAttemptEntity
import com.example.data.local.QuestionEntity
import com.example.data.local.StudentEntity
import com.example.data.local.UserEntity
import com.example.network.NetworkStatusInfo
import com.example.server.LiveExamProgress
import com.example.ui.screens.DigitalCardsScreen
import com.example.ui.screens.ExamResultsScreen
import com.example.ui.screens.ExamScreen

// Routes for the professor exam screen, the exam results screen and the digital
// ID cards screen, with the access checks and effects that go with them.
// Users without access are sent away by a guard effect.
@Composable
@Suppress("FunctionName")
fun androidx.compose.animation.AnimatedContentScope.chamarIcbmRootExamRoute(
navController: androidx.navigation.NavHostController,
viewModel: com.example.ui.viewmodel.MainViewModel,
currentUser: State<UserEntity?>,
students: State<List<StudentEntity>>,
courseConfig: State<CourseConfigEntity>,
it: androidx.navigation.NavBackStackEntry,
) {
// Only the PROFESSOR role opens the exam, so a null user or any other role falls through to the
// guard.
if (chamarIcbmRootLambda2(currentUser)?.role == "PROFESSOR") {
// A missing argument bundle gives 0L, and Bundle.getLong also returns 0 for an absent key. The
// lookup then matches only a student with id 0, and otherwise student is null and ExamScreen
// receives null.
val studentIdStr = it.arguments?.getLong("studentId") ?: 0L
val student = chamarIcbmRootLambda24(students).find { s -> s.id == studentIdStr }

// onClose clears saved local progress, keyed by studentCode, only when a student was found, and it
// does this before popping the screen.
ExamScreen(
student = student,
currentUserRole = chamarIcbmRootLambda2(currentUser)?.role ?: "",
passingScorePercent = chamarIcbmRootLambda21(courseConfig).passingScorePercent,
onPreloadDependencies = examPreloader(viewModel),
onSaveProgress = { qc: kotlin.String, optId: kotlin.String, currentStarts: kotlin.Long, updated: Map<kotlin.String, kotlin.String?> -> viewModel.updateLocalExamProgress(qc, optId, currentStarts, updated) },
onExamFinished = { sid: kotlin.Long, starts: kotlin.Long, answersArr: List<Pair<kotlin.String, kotlin.String?>>, cb -> viewModel.submitExamAttempt(sid, starts, answersArr, cb) },
onClose = {
student?.studentCode?.let { code ->
viewModel.clearLocalExamProgress(code)
}
navController.popBackStack()
}
)
} else {
// Keying the effect on Unit means the guard block runs once when this branch enters composition,
// not on every recomposition.
LaunchedEffect(Unit, examEntryGuard(navController))
}
}

@Composable
@Suppress("FunctionName")
fun androidx.compose.animation.AnimatedContentScope.chamarIcbmRootResultsRoute(
navController: androidx.navigation.NavHostController,
viewModel: com.example.ui.viewmodel.MainViewModel,
currentUser: State<UserEntity?>,
attempts: State<List<ExamAttemptEntity>>,
students: State<List<StudentEntity>>,
questions: State<List<QuestionEntity>>,
liveExams: State<Map<String, LiveExamProgress>>,
networkStatus: State<NetworkStatusInfo>,
it: androidx.navigation.NavBackStackEntry,
) {
val u = chamarIcbmRootLambda2(currentUser)
// Any signed-in role except INTERCESSOR gets the results screen, while a null user or INTERCESSOR
// is sent to the guard.
if (u != null && u.role != "INTERCESSOR") {
// The loader starts alongside the screen and runs once per entry into this branch. Until it
// finishes, the screen shows whatever the State lists already hold.
LaunchedEffect(Unit, resultsLoader(viewModel))
ExamResultsScreen(
currentUserRole = u.role,
attempts = chamarIcbmRootLambda26(attempts),
students = chamarIcbmRootLambda24(students),
questions = chamarIcbmRootLambda25(questions),
liveExams = chamarIcbmRootLambda6(liveExams),
isOnline = chamarIcbmRootLambda4(networkStatus).isOnline(),
onAuthorizeRetake = { aid: kotlin.Long -> viewModel.authorizeRetake(aid) },
onClose = {
navController.popBackStack()
}
)
} else {
LaunchedEffect(Unit, resultsGuard(navController))
}
}

@Composable
@Suppress("FunctionName")
fun androidx.compose.animation.AnimatedContentScope.chamarIcbmRootCardsRoute(
navController: androidx.navigation.NavHostController,
viewModel: com.example.ui.viewmodel.MainViewModel,
currentUser: State<UserEntity?>,
cards: State<List<DigitalIdCardEntity>>,
students: State<List<StudentEntity>>,
courseConfig: State<CourseConfigEntity>,
networkStatus: State<NetworkStatusInfo>,
it: androidx.navigation.NavBackStackEntry,
) {
val u = chamarIcbmRootLambda2(currentUser)
// Viewing needs PROFESSOR or either card permission. For example, under these checks a SUPERADMIN
// holding neither VIEW_CARDS nor DOWNLOAD_CARDS is refused here.
val canView = u != null && (u.role == "PROFESSOR" || AdminPermissions.hasPermission(u, "VIEW_CARDS") || AdminPermissions.hasPermission(u, "DOWNLOAD_CARDS"))
if (!canView) {
LaunchedEffect(Unit, cardsGuard(navController))
// Returning early keeps both the loader effect and the screen out of composition for refused
// users.
return
}
u?.let { user ->
LaunchedEffect(Unit, cardsLoader(viewModel))
// Generating needs PROFESSOR or DOWNLOAD_CARDS, so a user admitted only through VIEW_CARDS gets
// canGen false.
val canGen = u.role == "PROFESSOR" || AdminPermissions.hasPermission(u, "DOWNLOAD_CARDS")
// Distributing also admits SUPERADMIN. A SUPERADMIN with only VIEW_CARDS therefore gets canDist
// true and canGen false.
val canDist = u.role == "PROFESSOR" || u.role == "SUPERADMIN" || AdminPermissions.hasPermission(u, "DOWNLOAD_CARDS")
DigitalCardsScreen(
currentUserRole = u.role,
canGenerate = canGen,
canDistribute = canDist,
cards = chamarIcbmRootLambda27(cards),
students = chamarIcbmRootLambda24(students),
apiBaseUrl = chamarIcbmRootLambda21(courseConfig).apiBaseUrl,
isOnline = chamarIcbmRootLambda4(networkStatus).isOnline(),
onPreparePhoto = { card: com.example.data.local.DigitalIdCardEntity -> viewModel.prepareDigitalCardPhoto(card) },
onOpenPdf = { context, card: com.example.data.local.DigitalIdCardEntity -> viewModel.openDigitalCardPdf(context, card) },
onShareWhatsApp = { context, card: com.example.data.local.DigitalIdCardEntity -> viewModel.shareDigitalCardWhatsApp(context, card) },
onClose = {
navController.popBackStack()
}
)
}
}
