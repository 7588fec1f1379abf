/*
 * Builds the app's single Compose root. It collects every flow that MainViewModel exposes into
 * Compose state and hosts a NavHost whose string routes choose one screen per destination. Data
 * moves one way, from the view model's flows into screen parameters, and user actions come back as
 * lambdas that either call view model methods or navigate. Navigation starts at splash, goes to
 * login and then to a home screen for the user's role. Sign-in, a forced password change and
 * logout each clear the whole back stack, so Back never crosses an authentication boundary. A
 * bottom bar and a remote re-authentication dialog sit outside the NavHost and react to the
 * current route, the current user and any pending re-authentication.
 */
package com.example

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.data.UserRole
import com.example.ui.screens.*
import com.example.ui.theme.ChamarIcbmTheme
import com.example.ui.viewmodel.MainViewModel

/**
 * Takes the only view model that the whole navigation graph uses. Every screen reads from it and
 * writes to it, so the screens share state only through this one instance and never through each
 * other.
 */
@Composable
fun ChamarIcbmRoot(
    viewModel: MainViewModel
) {
    // Everything is wrapped in the app theme, so the Scaffold, every destination and the
    // re-authentication dialog all read MaterialTheme values from this one scope.
    ChamarIcbmTheme {
        // The controller is remembered, so it and its back stack survive recomposition. Each later
        // collectAsState change re-runs this body without resetting the current route.
        val navController = rememberNavController()
        
        // State to track Splash screen init
        val isInitialized by viewModel.isInitialized.collectAsState()

        // Observe network offline/online states
        val networkStatus by viewModel.networkStatus.collectAsState()

        // Full databases states
        val requiresInitialSetup by viewModel.requiresInitialSetup.collectAsState(initial = false)
        // Both of these flows are collected with an explicit initial value, which the Flow
        // overload of collectAsState requires. Until the first emission arrives, the login screen
        // sees false for both the initial-setup flag and the empty-database flag.
        val localDatabaseEmpty by viewModel.localDatabaseEmpty.collectAsState(initial = false)

        // User states
        val currentUser by viewModel.currentUser.collectAsState()

        // Unified Recoverable Logout Action
        val performLogout = {
            viewModel.logout()
            navController.navigate("login") {
                // Popping up to id 0 inclusively empties the whole back stack before login is
                // pushed. After a logout, pressing Back leaves the app instead of returning to a
                // signed-in screen. Every logout callback in the graph goes through this one
                // lambda, so the view model is always cleared before the route changes.
                popUpTo(0) { inclusive = true }
            }
        }
        
        // Professor states
        val stats by viewModel.dashboardStats.collectAsState()
        // Every by-delegated value below subscribes once at this level. Any emission recomposes
        // this root and pushes the new value into whichever destination is showing. Screens
        // therefore never collect these flows themselves.
        val serverState by viewModel.serverState.collectAsState()
        val isSyncing by viewModel.isSyncing.collectAsState()
        val isSlideActive by viewModel.isSlideActive.collectAsState()
        val slideRemoteState by viewModel.slideRemoteState.collectAsState()
        val isCheckingSlideState by viewModel.isCheckingSlideState.collectAsState()
        val isTogglingSlide by viewModel.isTogglingSlide.collectAsState()
        val slideError by viewModel.slideError.collectAsState()
        // The audio state is shared by the professor home and the module dashboard, so a recording
        // started on one screen is reflected on the other.
        val audioUiState by viewModel.audioUiState.collectAsState()
        
        // Superadmin states
        val professorUser by viewModel.professorUser.collectAsState()
        // These values feed only the superadmin home. They are still collected for every role,
        // because this function collects all of them no matter who is signed in.
        val allUsers by viewModel.allUsers.collectAsState()
        val courseConfig by viewModel.courseConfig.collectAsState()
        val localBackups by viewModel.localBackups.collectAsState()
        val serverBackups by viewModel.serverBackups.collectAsState()
        val backupDirProtected by viewModel.backupDirProtected.collectAsState()
        val serverIntegrityFiles by viewModel.serverIntegrityFiles.collectAsState()
        val serverIntegrityClean by viewModel.serverIntegrityClean.collectAsState()
        
        // Intercessor states
        val prayerRequests by viewModel.prayerRequests.collectAsState()
        val testimonies by viewModel.testimonies.collectAsState()
        val fixedPrayerMessage by viewModel.fixedPrayerMessage.collectAsState()
        val fixedTestimonyMessage by viewModel.fixedTestimonyMessage.collectAsState()
        
        // Professor ap API states
        val publicSessionUrl by viewModel.publicSessionUrl.collectAsState()
        // The location, portal, activation-mode and re-authentication values are passed together
        // to the activate_course screen. The pending re-authentication value is also used by the
        // bottom bar and by the dialog at the end of this function.
        val professorLocation by viewModel.professorLocation.collectAsState()
        val isSavingLocation by viewModel.isSavingLocation.collectAsState()
        val locationError by viewModel.locationError.collectAsState()
        val missingLocationDialogVisible by viewModel.missingLocationDialogVisible.collectAsState()
        val isWebPortalEnabled by viewModel.isWebPortalEnabled.collectAsState()
        val selectedActivationMode by viewModel.selectedActivationMode.collectAsState()
        val isSyncingPublicSession by viewModel.isSyncingPublicSession.collectAsState()
        val publicSessionSyncError by viewModel.publicSessionSyncError.collectAsState()
        val pendingRemoteReauth by viewModel.pendingRemoteReauth.collectAsState()
        val isConfirmingRemoteReauth by viewModel.isConfirmingRemoteReauth.collectAsState()
        val remoteReauthError by viewModel.remoteReauthError.collectAsState()
        
        // Students states
        val students by viewModel.students.collectAsState()
        val attempts by viewModel.examAttempts.collectAsState()
        
        // Question bank states
        val questions by viewModel.questions.collectAsState()
        
        // Exam results states
        val liveExams by viewModel.liveExams.collectAsState()
        
        // Modules states
        val modules by viewModel.modules.collectAsState()
        
        // Resources states
        val cards by viewModel.digitalCards.collectAsState()
        // Certificates and cards are also passed into reports, so the report figures follow these
        // same lists.
        val certificates by viewModel.certificates.collectAsState()
        
        // Sync & Security states
        val syncLogs by viewModel.syncLogs.collectAsState()
        // Activity logs and server security logs both go to activity_logs. Sync logs go to
        // sync_center. The two clear callbacks there call separate view model methods.
        val activityLogs by viewModel.activityLogs.collectAsState()
        val serverSecurityLogs by viewModel.serverSecurityLogs.collectAsState()
        val isLoadingIntercessorData by viewModel.isLoadingIntercessorData.collectAsState()

        // Dynamic navigation observer
        val navBackStackEntry by navController.currentBackStackEntryAsState()

        // The Scaffold only supplies the bottom bar slot. Every destination is drawn inside the
        // single Box below, which ignores the bar's height.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            bottomBar = {
                val currentRoute = navBackStackEntry?.destination?.route
                val currentUserValue = currentUser
                val remoteReauth = pendingRemoteReauth
                
                // Only show bottom nav if logged in, has success role, active route, NOT on initial setup/login, and NOT on setup wizard
                if (currentUserValue != null && 
                    currentRoute != "first_access" &&
                    currentRoute != "welcome" &&
                    currentRoute != "login" && 
                    currentRoute != "splash" && 
                    currentRoute != "force_change_password" &&
                    currentRoute != "second_registration" &&
                    currentRoute != "setup_wizard" &&
                    currentRoute != "setup_complete" &&
                    !(currentUserValue.role == UserRole.PROFESSOR && remoteReauth != null)) {
                    // The bar is built only when every condition above holds. It is hidden on the
                    // pre-login, setup and password routes, and also for a professor while a
                    // remote re-authentication is pending. The role must be non-null here because
                    // it is force-unwrapped.
                    com.example.ui.components.AppBottomNavigationBar(
                        role = currentUserValue.role!!,
                        currentRoute = currentRoute,
                        onNavigate = { route ->
                            navController.navigate(route) {
                                // Avoid multiple copy of same destination
                                launchSingleTop = true
                                // launchSingleTop stops a second copy of the route being pushed
                                // when its tab is tapped again. restoreState brings back any state
                                // previously saved for that route, so switching tabs does not
                                // rebuild the destination from scratch.
                                restoreState = true
                            }
                        }
                    )
                }
            }
        ) { paddingValues ->
            // The scaffold's bottom padding is scaled to zero, so content runs under the bottom bar
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = paddingValues.calculateBottomPadding() * 0f)
            ) {
                // All routes are plain strings, and two of them take a typed path argument. Every
                // navigate call in this file must use exactly these strings.
                NavHost(
                    navController = navController,
                    startDestination = "splash"
                ) {
                    // Splash is the start destination. It waits on isInitialized and then calls
                    // the completion lambda.
                    composable("splash") {
                        // Show splash animation until initialization finishes, then continue to login
                        SplashScreen(isInitialized = isInitialized) {
                            // Popping splash inclusively means login becomes the bottom of the
                            // stack. Back from login then exits instead of replaying the splash.
                            navController.navigate("login") {
                                popUpTo("splash") { inclusive = true }
                            }
                        }
                    }

                    // Login receives the network status and the two database flags so that it can
                    // choose between normal sign-in and setup. It reports the signed-in role back
                    // through onNavigateToHome.
                    composable("login") {
                        LoginScreen(
                            networkStatus = networkStatus,
                            requiresInitialSetup = requiresInitialSetup,
                            localDatabaseEmpty = localDatabaseEmpty,
                            onNavigateToHome = { role ->
                                val route = when (role) {
                                    // The when has no else branch, so it must cover every
                                    // UserRole. Adding a role means adding a home route here and
                                    // in the identical mapping on the password screen.
                                    UserRole.PROFESSOR -> "professor_home"
                                    UserRole.SUPERADMIN -> "superadmin_home"
                                    UserRole.INTERCESSOR -> "intercessor_home"
                                }
                                navController.navigate(route) {
                                    // Clearing the stack on sign-in means Back from a home screen
                                    // leaves the app instead of returning to login.
                                    popUpTo(0) { inclusive = true }
                                }
                            },
                            onNavigateToChangePassword = {
                                navController.navigate("force_change_password") {
                                    // The forced password change also replaces the whole stack, so
                                    // the user cannot press Back to skip it.
                                    popUpTo(0) { inclusive = true }
                                }
                            },
                            viewModel = viewModel
                        )
                    }

                    // This route is reached only from login. Its success and logout handlers
                    // decide where the user goes next.
                    composable("force_change_password") {
                        ForceChangePasswordScreen(
                            viewModel = viewModel,
                            onSuccess = {
                                val user = currentUser
                                if (user != null) {
                                    // currentUser is read through its state delegate when
                                    // onSuccess runs, not when the lambda is created. The role
                                    // used is the one current after the password change. For
                                    // example, a professor goes to professor_home and a superadmin
                                    // goes to superadmin_home.
                                    val route = when (user.role) {
                                        UserRole.PROFESSOR -> "professor_home"
                                        UserRole.SUPERADMIN -> "superadmin_home"
                                        UserRole.INTERCESSOR -> "intercessor_home"
                                    }
                                    navController.navigate(route) {
                                        popUpTo(0) { inclusive = true }
                                    }
                                } else {
                                    // If no user is set by the time the change succeeds, the user
                                    // is sent back to login with an empty stack instead of to a
                                    // home screen.
                                    navController.navigate("login") {
                                        popUpTo(0) { inclusive = true }
                                    }
                                }
                            },
                            onLogout = {
                                performLogout()
                            }
                        )
                    }

                    // The professor's sub-screens are pushed here without popping anything. Each
                    // of their onNavigateBack calls to popBackStack therefore returns to this
                    // home.
                    composable("professor_home") {
                        ProfessorHomeScreen(
                            currentUser = currentUser,
                            stats = stats,
                            serverState = serverState,
                            networkStatus = networkStatus,
                            isSyncing = isSyncing,
                            isSlideActive = isSlideActive,
                            slideRemoteState = slideRemoteState,
                            isCheckingSlideState = isCheckingSlideState,
                            isTogglingSlide = isTogglingSlide,
                            slideError = slideError,
                            audioUiState = audioUiState,
                            onLogout = performLogout,
                            onNavigateToStudents = { navController.navigate("students") },
                            onNavigateToModules = { navController.navigate("modules_home") },
                            onNavigateToExams = { navController.navigate("exam_results") },
                            onNavigateToCards = { navController.navigate("digital_cards") },
                            onNavigateToCertificates = { navController.navigate("certificates") },
                            onNavigateToReports = { navController.navigate("reports") },
                            onNavigateToSync = { navController.navigate("sync_center") },
                            onNavigateToQuestions = { navController.navigate("question_bank") },
                            onNavigateToLogs = { navController.navigate("activity_logs") },
                            onNavigateToActivation = { navController.navigate("activate_course") },
                            viewModel = viewModel
                        )
                    }

                    // The superadmin home gets both the full user list and the professor user
                    // separately, along with local and server backup lists and the integrity
                    // results.
                    composable("superadmin_home") {
                        SuperadminHomeScreen(
                            currentUser = currentUser,
                            professorUser = professorUser,
                            allUsers = allUsers,
                            courseConfig = courseConfig,
                            stats = stats,
                            isOffline = networkStatus.isOffline,
                            isSyncing = isSyncing,
                            localBackups = localBackups,
                            serverBackups = serverBackups,
                            backupDirProtected = backupDirProtected,
                            onLogout = performLogout,
                            onRefreshBackupsClick = { viewModel.loadBackups() },
                            onBackupsDirectorySave = { path ->
                                viewModel.updateBackupDir(path)
                            },
                            onModulesClick = { navController.navigate("modules_home") },
                            onSyncCenterClick = { navController.navigate("sync_center") },
                            onRegisterBackupClick = { desc ->
                                viewModel.createBackup(desc)
                            },
                            onTestSyncClick = {
                                viewModel.synchronizeWithServer()
                            },
                            onBackupClick = { desc ->
                                viewModel.createBackup(desc)
                            },
                            onResetMonitoring = {
                                // Admin acknowledged integrity alerts
                                viewModel.appendLog("Pânico resetado no pórtico criptográfico. Chaves de assinatura verificadas.")
                            },
                            serverIntegrityFiles = serverIntegrityFiles,
                            serverIntegrityClean = serverIntegrityClean,
                            onCheckIntegrityClick = {
                                viewModel.checkServerIntegrity()
                            },
                            viewModel = viewModel
                        )
                    }

                    // The intercessor screen gets only isOffline and not the full network status.
                    // It adds entries and toggles the answered flag by id.
                    composable("intercessor_home") {
                        IntercessorHomeScreen(
                            currentUser = currentUser,
                            onLogout = performLogout,
                            isLoading = isLoadingIntercessorData,
                            prayerRequests = prayerRequests,
                            testimonies = testimonies,
                            fixedPrayerMessage = fixedPrayerMessage,
                            fixedTestimonyMessage = fixedTestimonyMessage,
                            isOffline = networkStatus.isOffline,
                            onAddPrayerRequest = { n, d ->
                                viewModel.addPrayerRequest(n, d)
                            },
                            onToggleAnswered = { id, a ->
                                viewModel.togglePrayerAnswered(id, a)
                            },
                            onAddTestimony = { c, d ->
                                viewModel.addTestimony(c, d)
                            }
                        )
                    }

                    // Unlike the superadmin and exam routes, this screen takes the course
                    // configuration from serverState instead of from the separate courseConfig
                    // flow.
                    composable("activate_course") {
                        ActivateCourseScreen(
                            currentUser = currentUser,
                            courseConfig = serverState.courseConfig,
                            networkStatus = networkStatus,
                            publicSessionUrl = publicSessionUrl,
                            isSyncing = isSyncing,
                            professorLocation = professorLocation,
                            isSavingLocation = isSavingLocation,
                            locationError = locationError,
                            missingLocationDialogVisible = missingLocationDialogVisible,
                            isWebPortalEnabled = isWebPortalEnabled,
                            selectedActivationMode = selectedActivationMode,
                            isSyncingPublicSession = isSyncingPublicSession,
                            publicSessionSyncError = publicSessionSyncError,
                            remoteReauth = pendingRemoteReauth,
                            isConfirmingRemoteReauth = isConfirmingRemoteReauth,
                            remoteReauthError = remoteReauthError,
                            onConfirmRemoteReauth = { password ->
                                viewModel.confirmRemoteReauth(password)
                            },
                            onDismissRemoteReauth = {
                                viewModel.dismissRemoteReauth()
                            },
                            viewModel = viewModel,
                            onBackClick = { navController.popBackStack() },
                            onSaveCourseConfig = { code, name, level, year, semester, shift ->
                                val config = com.example.data.CourseConfig(
                                    courseCode = code,
                                    courseName = name,
                                    level = level,
                                    turmaYear = year.toIntOrNull() ?: 2026,
                                    semester = semester,
                                    shift = shift
                                )
                                viewModel.saveCourseConfig(config)
                            },
                            onSaveProfessorLocation = { lat, lon, acc ->
                                viewModel.saveProfessorLocation(lat, lon, acc)
                            },
                            onSetManualLocation = { lat, lon ->
                                viewModel.setManualLocation(lat, lon)
                            },
                            onUpdateLocationError = { err ->
                                viewModel.updateLocationError(err)
                            },
                            onDismissMissingLocationDialog = {
                                viewModel.dismissMissingLocationDialog()
                            },
                            onSetWebPortalEnabled = { },
                            onSetSelectedActivationMode = { mode ->
                                viewModel.setSelectedActivationMode(mode)
                            },
                            onSyncPublicSession = { active, mode ->
                                viewModel.syncPublicSessionToServer(active, mode)
                            },
                            onActivateSession = { lat, lon, acc ->
                                viewModel.activateSlidePublicSession(lat, lon, acc)
                            }
                        )
                    }

                    // Student registration is reached from the module dashboard. Back pops to
                    // whatever pushed it.
                    composable("register_student") {
                        StudentRegistrationScreen(
                            currentUser = currentUser,
                            networkStatus = networkStatus,
                            onNavigateBack = { navController.popBackStack() },
                            viewModel = viewModel
                        )
                    }

                    // Starting an exam puts the student's id into the exam route, for example a
                    // student with id 42 becomes exam/42. Deletion is passed to the view model by
                    // id.
                    composable("students") {
                        StudentsScreen(
                            currentUser = currentUser,
                            students = students,
                            attempts = attempts,
                            questions = questions,
                            liveExams = liveExams,
                            networkStatus = networkStatus,
                            onNavigateBack = { navController.popBackStack() },
                            onStartExamClick = { student ->
                                navController.navigate("exam/${student.id}")
                            },
                            onDeleteStudent = { studentId ->
                                viewModel.deleteStudent(studentId)
                            }
                        )
                    }

                    // The module id is declared as an Int argument. If the arguments bundle is
                    // missing, the id defaults to 1.
                    composable(
                        "module/{moduleId}",
                        arguments = listOf(androidx.navigation.navArgument("moduleId") { type = NavType.IntType })
                    ) { backStackEntry ->
                        val moduleId = backStackEntry.arguments?.getInt("moduleId") ?: 1
                        // The dashboard's side navigations use launchSingleTop with restoreState,
                        // so jumping between activation, registration and students does not stack
                        // duplicates. Going home pops everything above professor_home but keeps
                        // it, and singleTop reuses that entry.
                        com.example.ui.screens.ModuleDashboardScreen(
                            moduleId = moduleId,
                            currentUser = currentUser,
                            modules = modules,
                            students = students,
                            networkStatus = networkStatus,
                            audioUiState = audioUiState,
                            onNavigateBack = { navController.popBackStack() },
                            onNavigateHome = { navController.navigate("professor_home") { popUpTo("professor_home") { inclusive = false }; launchSingleTop = true } },
                            onNavigateConduzir = { navController.navigate("activate_course") { launchSingleTop = true; restoreState = true } },
                            onNavigateRegistro = { navController.navigate("register_student") { launchSingleTop = true; restoreState = true } },
                            onNavigateAluno = { navController.navigate("students") { launchSingleTop = true; restoreState = true } },
                            onStartAudioRecording = { id ->
                                viewModel.startAudioRecording(id)
                            },
                            onStopAudioRecording = { id ->
                                viewModel.stopAudioRecording(id)
                            },
                            onDeleteAudio = { id ->
                                viewModel.deleteAudioFromModule(id)
                            },
                            onClearAudioError = {
                                viewModel.clearAudioError()
                            }
                        )
                    }

                    // The question bank only receives the questions list and a back action, so
                    // nothing here changes questions.
                    composable("question_bank") {
                        QuestionBankScreen(
                            currentUser = currentUser,
                            questions = questions,
                            networkStatus = networkStatus,
                            onNavigateBack = { navController.popBackStack() }
                        )
                    }

                    // The student id is a Long argument that defaults to 1 when the arguments are
                    // missing.
                    composable(
                        "exam/{studentId}",
                        arguments = listOf(androidx.navigation.navArgument("studentId") { type = NavType.LongType })
                    ) { backStackEntry ->
                        val studentId = backStackEntry.arguments?.getLong("studentId") ?: 1L
                        // The id is matched against the current students list. If there is no
                        // match, the message branch below is shown instead.
                        val student = students.find { it.id == studentId }
                        
                        // Because students is collected state, this branch re-evaluates when the
                        // list emits. An empty list shows the message until students arrive.
                        if (student != null) {
                            // The exam reads courseConfig from its own flow, not from serverState,
                            // and hands the finished result to submitExamResult.
                            ExamTakingScreen(
                                student = student,
                                currentUser = currentUser,
                                courseConfig = courseConfig,
                                onSubmitExam = { eResult ->
                                    viewModel.submitExamResult(eResult)
                                },
                                onNavigateBack = { navController.popBackStack() }
                            )
                        } else {
                            // This is shown when no student in the list has the route's id.
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text("Estudante não encontrado para aplicar prova.", color = MaterialTheme.colorScheme.error)
                            }
                        }
                    }

                    // The results screen combines attempts, students, questions and live exams, so
                    // it needs all four lists and only offers Back.
                    composable("exam_results") {
                        ExamResultsScreen(
                            currentUser = currentUser,
                            attempts = attempts,
                            students = students,
                            questions = questions,
                            liveExams = liveExams,
                            networkStatus = networkStatus,
                            onNavigateBack = { navController.popBackStack() }
                        )
                    }

                    // Digital cards get the course configuration as well as the cards and students
                    // lists.
                    composable("digital_cards") {
                        DigitalCardsScreen(
                            currentUser = currentUser,
                            cards = cards,
                            students = students,
                            courseConfig = courseConfig,
                            networkStatus = networkStatus,
                            onNavigateBack = { navController.popBackStack() }
                        )
                    }

                    // Certificates only receive their own list, the user and the network status.
                    composable("certificates") {
                        CertificatesScreen(
                            currentUser = currentUser,
                            certificates = certificates,
                            networkStatus = networkStatus,
                            onNavigateBack = { navController.popBackStack() }
                        )
                    }

                    // Reports receive the dashboard stats together with students, attempts,
                    // certificates and cards.
                    composable("reports") {
                        ReportsScreen(
                            currentUser = currentUser,
                            stats = stats,
                            students = students,
                            attempts = attempts,
                            certificates = certificates,
                            cards = cards,
                            networkStatus = networkStatus,
                            onNavigateBack = { navController.popBackStack() }
                        )
                    }

                    // The sync centre can trigger synchronizeWithServer, just as the superadmin
                    // test button does, and it clears sync logs through the view model.
                    composable("sync_center") {
                        SyncCenterScreen(
                            currentUser = currentUser,
                            students = students,
                            courseConfig = courseConfig,
                            syncLogs = syncLogs,
                            networkStatus = networkStatus,
                            isSyncing = isSyncing,
                            onNavigateBack = { navController.popBackStack() },
                            onTestSync = { viewModel.synchronizeWithServer() },
                            onActivateQrMode = { goToActivate ->
                                if (goToActivate) {
                                    // Navigation to activation happens only when the screen passes
                                    // true. A false value does nothing. The singleTop and
                                    // restoreState options reuse an existing activate_course
                                    // entry.
                                    navController.navigate("activate_course") {
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                }
                            },
                            onClearLogs = { viewModel.clearSyncLogs() }
                        )
                    }

                    // Clearing here calls clearActivityLogs only. The server security logs are
                    // passed through unchanged.
                    composable("activity_logs") {
                        ActivityLogsScreen(
                            currentUser = currentUser,
                            activityLogs = activityLogs,
                            serverSecurityLogs = serverSecurityLogs,
                            networkStatus = networkStatus,
                            onNavigateBack = { navController.popBackStack() },
                            onClearLogs = { viewModel.clearActivityLogs() }
                        )
                    }
                }

                // Remote re-authentication prompt
                val topEntryForDialog = navBackStackEntry
                // The top route comes from the same back stack state as the bottom bar, so both
                // react to the same navigation change in one recomposition.
                val topRoute = topEntryForDialog?.destination?.route
                val reauth = pendingRemoteReauth
                // The dialog is skipped on activate_course because that screen receives the
                // pending re-authentication and its confirm and dismiss callbacks directly. This
                // avoids showing two prompts. On every other route it overlays the NavHost inside
                // the same Box.
                if (reauth != null && topRoute != "activate_course") {
                    // Confirming sends the entered password to confirmRemoteReauth, and dismissing
                    // calls dismissRemoteReauth. The dialog disappears once pendingRemoteReauth
                    // emits null.
                    RemoteReauthDialog(
                        remoteReauth = reauth,
                        isConfirming = isConfirmingRemoteReauth,
                        errorMessage = remoteReauthError,
                        onConfirm = { password ->
                            viewModel.confirmRemoteReauth(password)
                        },
                        onDismiss = {
                            viewModel.dismissRemoteReauth()
                        }
                    )
                }
            }
        }
    }
}

/**
 * Holds a route string, a display label and an icon. As a data class, two items are equal only
 * when all three fields match.
 */
data class DrawerMenuItem(val route: String, val label: String, val icon: ImageVector)
