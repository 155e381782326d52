/*
 * Records a work shift as a series of short AAC audio files from a foreground service, hands each
 * finished file to UploadWorker and reports status to a server. Control enters through the
 * onStartCommand actions. startShift opens the first recorder and posts three main-looper
 * callbacks: rotation every CHUNK_SECONDS, a heartbeat every 45 s and an auto-stop after
 * MAX_SHIFT_HOURS. startRecorder writes each chunk to a ".rec" file, and finishRecorder seals it
 * by dropping that suffix. Pause and break state lives in companion StateFlows, from which
 * activeElapsedMs derives the active time.
 */
package ru.norbetia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.norbetia.shared.Prefs

/**
 * Ядро записи смены. Foreground-сервис: пишет последовательные чанки shift<id>_NNN.m4a
 * и по таймеру ротирует их (stop → переименовать файл → start). Первый чанк после
 * перерыва получает маркер _brk в имени.
 */
class RecorderService : Service() {

    /**
     * recorder and currentFile are set together by startRecorder on success and cleared together
     * by finishRecorder; a non-null recorder means a chunk is being written.
     */
    private var recorder: MediaRecorder? = null
    private var currentFile: File? = null
    /**
     * Incremented on every startRecorder attempt, failed ones included, so chunk numbers can skip;
     * reset to 0 per shift, so the first chunk is 001.
     */
    private var chunkIndex = 0
    /**
     * Set by micOn after a break and cleared only when a file whose name contains "_brk" is
     * sealed, so if that chunk is discarded as too small, the next chunk carries the marker
     * instead.
     */
    private var breakMarkerPending = false
    /**
     * Counts consecutive failed starts inside rotateRunnable; reset on every successful start and
     * at shift start.
     */
    private var retryCount = 0
    /**
     * Local start time in yyyyMMdd_HHmmss form; it prefixes every chunk name of the shift.
     */
    private var shiftId = ""
    /**
     * All runnables and onStartCommand run on the main thread, so recorder state is touched from
     * one thread only; sendHeartbeat's worker thread reads just the StateFlows and Prefs.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * With ROTATE_RETRIES = 3, failures push retryCount to 1, 2, then 3 at 10 s intervals, and the
     * fourth consecutive failure ends the shift. On a retry pass recorder is null, so
     * finishRecorder returns null and nothing is enqueued.
     */
    private val rotateRunnable = object : Runnable {
        override fun run() {
            // Закрыть текущий чанк, поставить в очередь, открыть новый
            val finished = finishRecorder()
            if (finished != null) {
                UploadWorker.enqueue(this@RecorderService, finished)
                chunksDone.value += 1
                notify(buildNotification())
            }
            if (startRecorder()) {
                retryCount = 0
                handler.postDelayed(this, CHUNK_SECONDS * 1000)
            } else {
                // Микрофон не открылся — повтор через 10 с,
                // после ROTATE_RETRIES неудач смена завершается
                if (retryCount < ROTATE_RETRIES) {
                    retryCount++
                    handler.postDelayed(this, 10_000L)
                } else {
                    stopShift()
                }
            }
        }
    }

    /**
     * Stops rescheduling once running is false; stopShift also removes it explicitly.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            if (!running.value) return
            sendHeartbeat()
            handler.postDelayed(this, 45_000L)
        }
    }

    /**
     * state, pending and elapsedS are read on the calling thread before the worker thread starts,
     * so callers can reset the flows right afterwards. Any network or JSON failure is swallowed.
     */
    private fun sendHeartbeat(stateOverride: String? = null) {
        val state = stateOverride ?: if (paused.value || breakOn.value) "paused" else "recording"
        // Counts only sealed ".m4a" files, because in-progress chunks have the extension "rec".
        val pending = chunksDir(this).listFiles { f -> f.extension == "m4a" }?.size ?: 0
        // Wall time since start, pauses included; for example, 95,400 ms after start gives 95.
        val elapsedS = if (startedAtElapsed.value > 0)
            (android.os.SystemClock.elapsedRealtime() - startedAtElapsed.value) / 1000 else 0
        Thread {
            try {
                val server = Prefs.serverUrl
                val token = Prefs.token
                // No request is made until both server URL and token are configured.
                if (server.isBlank() || token.isBlank()) return@Thread
                val body = """{"state":"$state","pending":$pending,"elapsed_s":$elapsedS,"platform":"android"}"""
                    .toRequestBody("application/json".toMediaType())
                val resp = Http.client.newCall(
                    Request.Builder().url("$server/v1/heartbeat")
                        .header("X-Auth-Token", token).post(body).build()
                ).execute()
                resp.use { r ->
                    val respBody = r.body?.string() ?: return@use
                    // An optional "messages" array in the reply becomes one hint notification per
                    // string, with its index passed as seq.
                    val arr = JSONObject(respBody).optJSONArray("messages") ?: return@use
                    for (i in 0 until arr.length()) showHint(arr.getString(i), i)
                }
            } catch (_: Exception) { }
        }.start()
    }

    /**
     * Collapsed text is cut to 120 characters and the full text goes into BigTextStyle. Request
     * code 3 keeps this PendingIntent apart from codes 1 and 2 in buildNotification.
     */
    private fun showHint(text: String, seq: Int) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(HINT_CHANNEL_ID, "Подсказки",
            NotificationManager.IMPORTANCE_HIGH))
        val open = PendingIntent.getActivity(this, 3, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, HINT_CHANNEL_ID)
            .setContentTitle("💡 Подсказка к кассе")
            .setContentText(text.take(120))
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        // IDs fall in 100..100099, never colliding with the recording notification ID 1; seq keeps
        // the hints of one heartbeat apart when they come within the same millisecond.
        nm.notify((((System.currentTimeMillis() + seq) % 100_000).toInt()) + 100, n)
    }

    override fun onCreate() {
        super.onCreate()
        // onCreate precedes every onStartCommand, so the shift code can rely on ensurePrefs having
        // run.
        ensurePrefs(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A null or unknown action only stops the service when no shift is running. START_NOT_STICKY
     * stops the system from restarting the service with a null intent after a kill.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startShift()
            ACTION_PAUSE -> micOff(clientPause = true)   // пауза по просьбе клиента
            ACTION_BREAK -> micOff(clientPause = false)  // перерыв
            ACTION_RESUME, ACTION_BREAK_END -> micOn()
            ACTION_STOP -> stopShift()
            else -> if (!running.value) stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * Выключить микрофон: таймер замирает, текущий чанк ставится в очередь на выгрузку.
     */
    private fun micOff(clientPause: Boolean) {
        // Pause and break never stack: a second request while either is active, or while no shift
        // runs, is ignored.
        if (!running.value || paused.value || breakOn.value) return
        // Rotation is removed first so the timer cannot reopen the microphone during the pause.
        handler.removeCallbacks(rotateRunnable)
        val finished = finishRecorder()
        if (finished != null) {
            UploadWorker.enqueue(this, finished)
            chunksDone.value += 1
        }
        // micOn adds the time elapsed since this stamp to pausedAccumMs.
        pauseStartedElapsed.value = android.os.SystemClock.elapsedRealtime()
        if (clientPause) paused.value = true else breakOn.value = true
        sendHeartbeat() // сервер сразу видит паузу
        notify(buildNotification())
    }

    /**
     * Снова включить микрофон после паузы или перерыва. Если запись не стартовала,
     * смена завершается.
     */
    private fun micOn() {
        // A resume without a preceding pause or break does nothing.
        if (!running.value || (!paused.value && !breakOn.value)) return
        // Set before startRecorder so the new file gets "_brk"; a client pause adds no marker.
        if (breakOn.value) breakMarkerPending = true
        if (startRecorder()) {
            // For example, a pause stamped at 500,000 that is resumed at 560,000 adds 60,000 ms to
            // pausedAccumMs.
            if (pauseStartedElapsed.value > 0) {
                pausedAccumMs.value += android.os.SystemClock.elapsedRealtime() - pauseStartedElapsed.value
            }
            pauseStartedElapsed.value = 0
            paused.value = false
            breakOn.value = false
            // A full CHUNK_SECONDS period starts again from the resume.
            handler.postDelayed(rotateRunnable, CHUNK_SECONDS * 1000)
            sendHeartbeat() // сервер видит возврат «идёт запись»
            notify(buildNotification())
        } else {
            // Микрофон не открылся — завершаем смену
            stopShift()
        }
    }

    private fun notify(notification: Notification) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, notification)
    }

    private fun startShift() {
        // A repeated ACTION_START during a running shift is ignored.
        if (running.value) return
        shiftId = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        chunkIndex = 0
        breakMarkerPending = false
        retryCount = 0
        chunksDone.value = 0
        // Удалить недописанные .rec-файлы, оставшиеся от прошлой смены
        chunksDir(this).listFiles { f -> f.name.endsWith(".rec") }?.forEach { it.delete() }
        // The service goes foreground before the microphone opens, with the microphone type on
        // Android R and later.
        startForegroundWithType(buildNotification())

        // PARTIAL_WAKE_LOCK: для записи нужен только CPU, не экран
        val wakeLimitMs = MAX_SHIFT_HOURS * 3_600_000L
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "norbetia:recording")
        // 14 h gives a 50,400,000 ms timeout, the same delay autoStopRunnable uses, so the lock
        // and the shift end together.
        lock.acquire(wakeLimitMs)
        wakeLock = lock

        val started = startRecorder()

        // On failure no flags or callbacks are set; stopSelf leads to onDestroy, which releases
        // the wake lock.
        if (!started) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        // running becomes true only after the first recorder has started.
        running.value = true
        startedAtElapsed.value = android.os.SystemClock.elapsedRealtime()
        pausedAccumMs.value = 0
        pauseStartedElapsed.value = 0
        handler.postDelayed(rotateRunnable, CHUNK_SECONDS * 1000)
        // Страховка: автостоп через MAX_SHIFT_HOURS
        handler.postDelayed(autoStopRunnable, wakeLimitMs)
        // The first heartbeat is sent at once, then every 45 s.
        handler.post(heartbeatRunnable)
    }

    /**
     * wasRunning and completedActiveElapsed are captured before anything is reset, because
     * activeElapsedMs reads the flows cleared below.
     */
    private fun stopShift() {
        // Итоги смены сохраняются, только если она действительно шла
        val wasRunning = running.value
        // Активную длительность считаем до сброса счётчиков
        val completedActiveElapsed = if (wasRunning) activeElapsedMs() else 0L
        // Removes rotation, heartbeat and auto-stop together, so nothing reopens the microphone
        // after this point.
        handler.removeCallbacksAndMessages(null)
        val finished = finishRecorder()
        if (finished != null) {
            UploadWorker.enqueue(this, finished)
            chunksDone.value += 1
        }
        // Totals, the wrap flag and the review reminder are produced only for a shift that
        // actually ran.
        if (wasRunning) {
            Prefs.completedShiftElapsedMs = completedActiveElapsed
            Prefs.completedShiftChunks = chunksDone.value
            Prefs.pendingShiftWrap = true
            scheduleReviewReminder(this)
        }
        // Sent before the flows are reset, so the reported pending count and elapsed time still
        // reflect the shift.
        sendHeartbeat(stateOverride = "stopped") // сервер сразу узнаёт об остановке
        running.value = false
        paused.value = false
        breakOn.value = false
        startedAtElapsed.value = 0
        pausedAccumMs.value = 0
        pauseStartedElapsed.value = 0
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        // onDestroy follows stopSelf and finds recorder already null.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Остановить рекордер и опечатать чанк. Файлы не больше 4 КБ не берём. */
    private fun finishRecorder(): File? {
        // Returns null when nothing is recording, for example during a pause.
        val rec = recorder ?: return null
        val file = currentFile
        // Fields are cleared before stop(), so a throwing stop cannot leave a stale recorder
        // behind.
        recorder = null
        currentFile = null
        return try {
            rec.stop()
            rec.release()
            // At 48 kbit/s (6,000 bytes/s), 4096 bytes is under one second of audio; shorter files
            // are deleted rather than uploaded.
            if (file != null && file.length() > 4096) {
                // For example, "shift<id>_003_brk.m4a.rec" becomes "shift<id>_003_brk.m4a".
                val done = File(file.parentFile, file.name.removeSuffix(".rec"))
                if (file.renameTo(done)) {
                    if (done.name.contains("_brk")) breakMarkerPending = false
                    done
                } else { file.delete(); null }
            } else { file?.delete(); null }
        } catch (e: Exception) {
            // On any exception the partial file is deleted and no chunk is reported.
            runCatching { rec.release() }
            file?.delete()
            null
        }
    }

    private fun startRecorder(): Boolean {
        chunkIndex += 1
        val marker = if (breakMarkerPending) "_brk" else ""
        val dir = chunksDir(this)
        // "%03d" pads the index to three digits, so 7 becomes "_007" and 1000 stays "_1000".
        val file = File(dir, "shift${shiftId}_%03d${marker}.m4a.rec".format(chunkIndex))
        // The Context constructor exists from Android S on; older versions use the deprecated
        // no-arg one.
        val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this)
                  else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Mono 16 kHz AAC at 48,000 bit/s gives about 6,000 bytes/s, roughly 180,000 bytes per
            // 30 s chunk.
            rec.setAudioChannels(1)
            rec.setAudioSamplingRate(16_000)
            rec.setAudioEncodingBitRate(48_000)
            rec.setOutputFile(file.absolutePath)
            rec.prepare()
            rec.start()
            // Fields are assigned only after start() succeeds; on failure the file is deleted and
            // the caller decides whether to retry or stop.
            recorder = rec
            currentFile = file
            true
        } catch (e: Exception) {
            runCatching { rec.release() }
            file.delete()
            false
        }
    }

    private fun startForegroundWithType(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIF_ID, notification)
        }
    }

    /**
     * Rebuilt on every state change and rotation, so its content always matches the current flags.
     */
    private fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Запись смены", NotificationManager.IMPORTANCE_LOW)
        )
        // Кнопка «Закончить» в шторке останавливает смену
        val stopPi = PendingIntent.getService(
            this, 1,
            Intent(this, RecorderService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        // Тап по уведомлению открывает приложение
        val openPi = PendingIntent.getActivity(
            this, 2, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // Request codes 1 and 2 keep the stop and open PendingIntents distinct.
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setContentIntent(openPi)
            .addAction(Notification.Action.Builder(null, "Закончить", stopPi).build())
        // paused is checked first, but micOff never sets both flags. In the recording case,
        // setWhen is now minus active time, so after 600,000 ms active the chronometer starts at
        // 10:00 and keeps counting between updates.
        when {
            paused.value -> builder
                .setContentTitle("Пауза по просьбе клиента")
                .setContentText("Микрофон выключен")
            breakOn.value -> builder
                .setContentTitle("Перерыв")
                .setContentText("Микрофон выключен, таймер на паузе")
            else -> builder
                .setContentTitle("Идёт запись смены")
                .setContentText("выгружено: ${chunksDone.value}")
                .setWhen(System.currentTimeMillis() - activeElapsedMs())
                .setShowWhen(true)
                .setUsesChronometer(true) // таймер активного времени смены
        }
        return builder.build()
    }

    /**
     * Covers destruction without stopShift: a live chunk is still sealed and enqueued, but
     * chunksDone and Prefs totals are not updated.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        finishRecorder()?.let { UploadWorker.enqueue(this, it) }
        wakeLock?.let { if (it.isHeld) it.release() }
        running.value = false
        super.onDestroy()
    }

    /**
     * Initialized when the object is constructed, so it exists before startShift posts it despite
     * being declared later.
     */
    private val autoStopRunnable = Runnable {
        stopShift() // страховочный автостоп по истечении MAX_SHIFT_HOURS
    }

    companion object {
        const val ACTION_START = "ru.norbetia.app.START"
        const val ACTION_PAUSE = "ru.norbetia.app.PAUSE"
        const val ACTION_RESUME = "ru.norbetia.app.RESUME"
        const val ACTION_BREAK = "ru.norbetia.app.BREAK"
        const val ACTION_BREAK_END = "ru.norbetia.app.BREAK_END"
        const val ACTION_STOP = "ru.norbetia.app.STOP"
        /**
         * Rotation period for chunks; also the delay after every start or resume.
         */
        const val CHUNK_SECONDS = 30L
        const val MAX_SHIFT_HOURS = 14L
        private const val NOTIF_ID = 1
        private const val CHANNEL_ID = "recording"
        private const val HINT_CHANNEL_ID = "hints"
        private const val ROTATE_RETRIES = 3
        /**
         * Process-wide flows that outlive a service instance and can be observed from outside the
         * service.
         */
        val running = kotlinx.coroutines.flow.MutableStateFlow(false)
        val paused = kotlinx.coroutines.flow.MutableStateFlow(false) // пауза по просьбе клиента
        val breakOn = kotlinx.coroutines.flow.MutableStateFlow(false)
        /** elapsedRealtime момента старта смены (0 = не идёт). */
        val startedAtElapsed = kotlinx.coroutines.flow.MutableStateFlow(0L)
        /** Сколько чанков за текущую смену поставлено в очередь выгрузки. */
        val chunksDone = kotlinx.coroutines.flow.MutableStateFlow(0)

        /**
         * Суммарное время завершённых пауз и перерывов за текущую смену.
         */
        val pausedAccumMs = kotlinx.coroutines.flow.MutableStateFlow(0L)
        /** elapsedRealtime начала текущей паузы или перерыва (0 = пауза не идёт). */
        val pauseStartedElapsed = kotlinx.coroutines.flow.MutableStateFlow(0L)

        /**
         * Длительность смены без пауз и перерывов.
         */
        fun activeElapsedMs(): Long {
            // Example: started 1,000,000, now 1,900,000, pausedAccumMs 120,000, current pause
            // since 1,850,000 gives 900,000 − 120,000 − 50,000 = 730,000 ms.
            val started = startedAtElapsed.value
            if (started == 0L) return 0L
            val now = android.os.SystemClock.elapsedRealtime()
            val currentPauseMs = if (pauseStartedElapsed.value > 0) now - pauseStartedElapsed.value else 0L
            return (now - started - pausedAccumMs.value - currentPauseMs).coerceAtLeast(0L)
        }

        /**
         * Creates the directory on each call if it is absent, so callers can list or write without
         * checking.
         */
        fun chunksDir(ctx: Context): File =
            File(ctx.filesDir, "chunks").apply { mkdirs() }
    }
}
