/*
 * Runs as a foreground service while chat replies are generated, with an ongoing low-importance
 * notification. Each start can take a 30-minute partial wake lock if the application's chat model
 * reports a positive generationCount. It then watches that count and stops the service once it
 * drops to zero. If the data-sync time limit expires, the service reports this through
 * backgroundTimeLimit before stopping. onDestroy cancels the watcher and frees any held wake lock.
 */
package com.prinorio.chat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class GenerationService : Service() {
    /**
     * The watcher coroutine runs on the main thread. The SupervisorJob lets it fail alone, and
     * onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val model get() = (application as ChatApplication).chat
    private var wakeLock: PowerManager.WakeLock? = null
    private var watch: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel is created on every start, so it exists before startForeground posts the
        // notification.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "对话生成", NotificationManager.IMPORTANCE_LOW)
        )
        // If the system refuses the foreground start, the service stops right away without taking
        // a wake lock or starting a watcher.
        try {
            startForeground(
                NOTIFICATION,
                notification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } catch (_: IllegalStateException) {
            stopSelf(startId)
            return START_NOT_STICKY
        } catch (_: SecurityException) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Only one collector should exist, so the previous one is dropped and a new one is tied to
        // the newest startId.
        watch?.cancel()
        // Keep the CPU awake while replies are streaming, capped at 30 minutes.
        if (
            model.generationCount.value > 0 &&
            wakeLock?.isHeld != true
        ) {
            wakeLock = getSystemService(PowerManager::class.java)
                .newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "$packageName:conversation-stream",
                ).apply {
                    // With reference counting off, a single release frees the lock no matter how
                    // often it was acquired. It is only acquired when not already held.
                    setReferenceCounted(false)
                    // This is 30 × 60 × 1000 = 1,800,000 ms, after which the system frees the lock
                    // by itself.
                    acquire(30 * 60 * 1_000L)
                }
        }
        // stopSelf(startId) only stops the service if no newer start command has arrived since, so
        // a later start keeps it alive.
        watch = scope.launch {
            model.generationCount.collect { count ->
                if (count == 0) stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Android calls this when the data-sync foreground time is used up. The model is told first,
     * then the notification and the service are removed.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        model.backgroundTimeLimit()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
    }

    override fun onDestroy() {
        scope.cancel()
        // The timed acquire may already have let the lock lapse, so it is released only while
        // still held.
        wakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun notification(): Notification {
        // SINGLE_TOP with CLEAR_TOP makes a tap return to an existing MainActivity instead of
        // stacking a new one.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification
            .Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.launcher_mark)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("正在生成回复")
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    private companion object {
        const val CHANNEL = "chat_generation"
        const val NOTIFICATION = 302
    }
}
