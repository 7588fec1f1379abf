/*
 * Registers two professor-only screens in the navigation graph and wires their callbacks to the
 * shared MainViewModel. Each destination reads the passed-in State objects during composition, so
 * a change in the signed-in user, modules, students, questions, audio state or network status
 * recomposes it. A non-professor, or no user at all, is redirected to the dashboard. Otherwise the
 * screen gets snapshot values and callbacks that forward straight to the view model or pop the
 * back stack.
 */
package com.example

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.example.audio.CourseAudioUiState
import com.example.data.local.CourseModuleEntity
import com.example.data.local.QuestionEntity
import com.example.data.local.StudentEntity
import com.example.data.local.UserEntity
import com.example.ui.screens.ModuleDetailScreen
import com.example.ui.screens.QuestionBankScreen
import com.example.ui.viewmodel.MainViewModel

// Module detail and question bank destinations and the callbacks they hand to the screens.

private fun NavController.navigateToSingleTop(route: String) {
    // Pops back to the graph's start destination and saves the popped entries' state.
    // launchSingleTop avoids stacking a second copy of the target, and restoreState brings back
    // any state saved earlier for that route.
    this.navigate(route) {
        launchSingleTop = true
        popUpTo(graph.startDestinationId) { saveState = true }
        restoreState = true
    }
}

/**
 * Takes State holders rather than plain values, so the route lambdas below read .value themselves
 * and stay current on recomposition.
 */
fun NavGraphBuilder.mainAppNavGraph(
    navController: NavHostController,
    viewModel: MainViewModel,
    currentUser: State<UserEntity?>,
    modules: State<List<CourseModuleEntity>>,
    students: State<List<StudentEntity>>,
    questions: State<List<QuestionEntity>>,
    audioUiState: State<CourseAudioUiState>,
    networkStatus: State<NetworkStatusInfo>
) {
    composable(route = "moduleDetail/{moduleId}") { backStackEntry ->
        // Only professors may open module details; anyone else is sent back
        if (currentUser.value?.role != "PROFESSOR") {
            // Keying on Unit runs the redirect once while this branch stays in composition;
            // calling navigate directly here would fire on every recomposition.
            LaunchedEffect(Unit) {
                navController.navigateToSingleTop("dashboard")
            }
        } else {
            // The fallback of 1 applies only when arguments is null; Bundle.getInt yields 0 for an
            // absent key.
            val moduleId = backStackEntry.arguments?.getInt("moduleId") ?: 1
            // Inside this branch the role has just been checked as PROFESSOR, so the empty-string
            // fallback only matters if the user changes between reads.
            ModuleDetailScreen(
                moduleId = moduleId,
                userRole = currentUser.value?.role ?: "",
                modules = modules.value,
                students = students.value,
                isOnline = networkStatus.value.isOnline(),
                audioUiState = audioUiState.value,
                onSelectAudioTrack = { track -> viewModel.selectAndPlayAudio(track) },
                onPlayOrResumeAudio = { modId -> viewModel.playOrResumeModuleAudio(modId) },
                onPauseAudio = { viewModel.pauseAudio() },
                onResumeAudio = { viewModel.resumeAudio() },
                onStopAudio = { viewModel.stopAudio() },
                onSeekTo = { pos -> viewModel.seekAudioTo(pos) },
                onSeekBy = { delta -> viewModel.seekAudioBy(delta) },
                onIncreaseVolume = { viewModel.increaseAudioVolume() },
                onDecreaseVolume = { viewModel.decreaseAudioVolume() },
                onToggleAudioBroadcast = { viewModel.toggleAudioBroadcastEnabled() },
                onReleaseModule = { modId, rel -> viewModel.toggleModuleRelease(modId, rel) },
                onSetStateRelease = { modId -> viewModel.releaseModuleByProfessor(modId) },
                onRegisterAttendance = { studentId, modId -> viewModel.registerModuleAttendanceByProfessor(studentId, modId) },
                onStartModuleForStudent = { studentId, modId -> viewModel.startModuleForStudent(studentId, modId) },
                onCompleteModuleForStudent = { studentId, modId -> viewModel.completeModuleForStudent(studentId, modId) },
                onRefresh = { viewModel.refreshFromServerSilently() },
                onBack = { navController.popBackStack() }
            )
        }
    }

    composable(route = "questionBank") {
        // Same role guard as module detail; a null user also fails the comparison and is
        // redirected.
        if (currentUser.value?.role != "PROFESSOR") {
            LaunchedEffect(Unit) {
                navController.navigateToSingleTop("dashboard")
            }
        } else {
            QuestionBankScreen(
                questions = questions.value,
                isOnline = networkStatus.value.isOnline(),
                onBack = { navController.popBackStack() }
            )
        }
    }

}
