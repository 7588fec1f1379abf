/*
 * Keeps the local course server running in the background as a foreground service with an ongoing
 * notification and a partial wake lock. The companion helpers send start or stop intents.
 * onStartCommand either stops on the stop action, or promotes itself to the foreground and then,
 * on an IO coroutine, initializes the app and reads the course config. From that config it
 * restarts the server when the course is active but the server is not running, or stops itself
 * when the course is inactive. onCreate takes the wake lock; onDestroy releases it and cancels
 * pending coroutines.
 */
package com.example.server

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.example.ChamarIcbmApp
import com.example.MainActivity
import com.example.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class CourseForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. IO suits the database and
     * server work. The scope is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        acquireWakeLock()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action ends the service without touching the server, and START_NOT_STICKY keeps
        // the system from recreating it.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }

        // A null intent, as after a sticky restart, or a missing extra gives an empty code, which
        // selects the generic notification text.
        val code = intent?.getStringExtra(EXTRA_SESSION_CODE) ?: ""
        
        // Creates and updates the ongoing notification
        val notification = buildNotification(
            if (code.isNotEmpty()) {
                "Turma ativa ($code) • Servidor rodando"
            } else {
                "Modo aula ativo • Servidor do curso em execução"
            }
        )

        // From Android Q the three-argument overload is used to declare the data-sync foreground
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // Initialize the database, then restart the course server if the course is still active
        serviceScope.launch {
            val app = application as ChamarIcbmApp
            // Initialization must finish before the repository is read below.
            app.initializer.ensureInitialized()
            
            // Re-verify server state from internal configuration
            val cfg = app.repository.getCourseConfig()
            // The stored code is reused only when it is non-blank and not revoked; otherwise the
            // fixed fallback code is used.
            val activeCode = if (!cfg.activeCourseSessionCode.isNullOrBlank() &&
                !app.localCourseServer.securityStore.isSessionCodeRevoked(cfg.activeCourseSessionCode!!)
            ) {
                cfg.activeCourseSessionCode!!
            } else {
                "ICBM-8161"
            }
            
            // Start only when the server is not already running, so repeated start commands don't
            // launch a second server; an active course with a running server is left alone.
            if (cfg.courseActive && !app.localCourseServer.state.value.isRunning) {
                val email = cfg.activeCourseProfessorEmail ?: ""
                // Without a professor email the server is not started, but the service keeps
                // running.
                if (email.isNotBlank()) {
                    val token = app.localCourseServer.securityStore.getActiveAccessToken()
                    app.localCourseServer.start(
                        professorEmail = email,
                        sessionCode = activeCode,
                        accessToken = token
                    )
                }
            } else if (!cfg.courseActive) {
                stopSelf()
            }
        }

        return START_STICKY
    }

    override fun onDestroy() {
        releaseWakeLock()
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun acquireWakeLock() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            // The lock is created once with reference counting off, so one release frees it
            // however many times it was acquired.
            if (wakeLock == null) {
                wakeLock = pm.newWakeLock(
                    android.os.PowerManager.PARTIAL_WAKE_LOCK,
                    "icbm:CourseSessionWakeLock"
                )
                wakeLock?.setReferenceCounted(false)
            }
            // Acquiring only when not held avoids restarting the timeout on repeated calls; the
            // timed acquire frees the lock after 43,200,000 ms even without release.
            if (wakeLock?.isHeld == false) {
                // 12-hour safety timeout for the course session
                wakeLock?.acquire(12 * 60 * 60 * 1000L)
            }
        } catch (_: Throwable) {}
    }

    private fun releaseWakeLock() {
        try {
            // The timed lock may already have expired, so release is guarded by isHeld. Clearing
            // the field lets a later acquire build a new lock.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (_: Throwable) {}
        wakeLock = null
    }

    private var wakeLock: android.os.PowerManager.WakeLock? = null

    private fun createNotificationChannel() {
        // Channels exist only from Android O; low importance keeps the ongoing notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Sessão de Aula Ativa — ICBM",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Mantém o servidor local e o curso de Capelania ativos em segundo plano."
            }
            manager.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(contentText: String): android.app.Notification {
        val intentOpen = Intent(this, MainActivity::class.java).apply {
            // These flags bring an existing MainActivity to the front instead of stacking a new
            // one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Fixed request code 101 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // notification rebuilds.
        val pi = PendingIntent.getActivity(
            this,
            101,
            intentOpen,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.img_icbm_logo)
            .setContentTitle("ICBM — Curso de Capelania Ativo")
            .setContentText(contentText)
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "icbm_active_course_channel"
        private const val NOTIFICATION_ID = 4091
        
        const val ACTION_START = "com.example.server.ACTION_START_COURSE"
        const val ACTION_STOP = "com.example.server.ACTION_STOP_COURSE"
        const val EXTRA_SESSION_CODE = "extra_session_code"

        fun start(context: Context, sessionCode: String) {
            val intent = Intent(context, CourseForegroundService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_SESSION_CODE, sessionCode)
            }
            try {
                // Any failure to start, such as a refused background start, is swallowed silently.
                androidx.core.content.ContextCompat.startForegroundService(context, intent)
            } catch (_: Throwable) {}
        }

        fun stop(context: Context) {
            val intent = Intent(context, CourseForegroundService::class.java).apply {
                action = ACTION_STOP
            }
            try {
                // Stopping triggers onDestroy, which releases the wake lock and cancels pending
                // work; the server itself is not stopped here.
                context.stopService(intent)
            } catch (_: Throwable) {}
        }
    }
}
