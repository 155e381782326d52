package ru.norbetia.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.norbetia.shared.AppFiles
import ru.norbetia.shared.AudioPlayer
import ru.norbetia.shared.Duty
import ru.norbetia.shared.FrontDeskStore
import ru.norbetia.shared.PlatformDeps
import ru.norbetia.shared.ShiftControl
import ru.norbetia.shared.UploadSync

// Опрос стойки живёт на уровне процесса, а не экрана; на главном потоке. Экран стойки читает его StateFlow.
private val dutyScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
private var dutyJob: Job? = null

/** PlatformDeps на Android; создаётся в onCreate активности (лаунчеры — до STARTED). */
class AndroidDeps(private val activity: ComponentActivity) : PlatformDeps {
    private val ctx = activity.applicationContext
    private var onPermission: ((Boolean) -> Unit)? = null
    private var onPicked: ((ByteArray?) -> Unit)? = null
    private val permissionLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        onPermission?.invoke(it[Manifest.permission.RECORD_AUDIO] == true)
    }
    private val pickLauncher = activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onPicked?.invoke(uri?.let { activity.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } })
    }

    private fun finishedChunks() = RecorderService.chunksDir(ctx).listFiles { f -> f.extension == "m4a" }.orEmpty()

    override val shift = object : ShiftControl {
        override val running: StateFlow<Boolean> get() = RecorderService.running
        override val paused: StateFlow<Boolean> get() = RecorderService.paused
        override val breakOn: StateFlow<Boolean> get() = RecorderService.breakOn
        override val chunksDone: StateFlow<Int> get() = RecorderService.chunksDone
        override fun activeElapsedMs() = RecorderService.activeElapsedMs()
        override fun pendingChunks() = finishedChunks().size
        override fun start() { ctx.startForegroundService(service(RecorderService.ACTION_START)) }
        override fun stop() { ctx.startService(service(RecorderService.ACTION_STOP)) }
        override fun pause() { ctx.startService(service(RecorderService.ACTION_PAUSE)) }
        override fun resume() { ctx.startService(service(RecorderService.ACTION_RESUME)) }
        override fun beginBreak() { ctx.startService(service(RecorderService.ACTION_BREAK)) }
        override fun endBreak() { ctx.startService(service(RecorderService.ACTION_BREAK_END)) }
        private fun service(action: String) = Intent(ctx, RecorderService::class.java).setAction(action)
    }

    override val duty = object : Duty {
        override fun start() {
            if (dutyJob?.isActive == true) return
            dutyJob = dutyScope.launch {
                while (true) {
                    FrontDeskStore.poll(onNew = { sig ->
                        notifyOpen(ctx, "desk", "Сигналы стойки", 200_000 + (sig.id % 100_000).toInt(), sig.barber, sig.text)
                    })
                    delay(5_000)
                }
            }
        }
        override fun stop() { dutyJob?.cancel(); dutyJob = null }
    }

    override val audio = object : AudioPlayer {
        override val playing = MutableStateFlow(false)
        private var player: MediaPlayer? = null
        override fun play(bytes: ByteArray) {
            stop()
            val f = File(ctx.cacheDir, "lesson.m4a").apply { writeBytes(bytes) }
            val p = MediaPlayer()
            player = p
            p.setDataSource(f.path)
            p.setOnCompletionListener { stop() }
            p.prepare()
            p.start()
            playing.value = true
        }
        override fun stop() {
            player?.release()
            player = null
            playing.value = false
        }
    }

    override val files = object : AppFiles {
        override fun read(name: String) = File(ctx.filesDir, name).takeIf { it.exists() }?.readBytes()
        override fun write(name: String, bytes: ByteArray) = File(ctx.filesDir, name).writeBytes(bytes)
    }

    // Заново ставит в очередь все готовые чанки, чтобы действовало текущее правило сети.
    override val sync = object : UploadSync {
        override fun triggerUpload() = finishedChunks().forEach { UploadWorker.enqueue(ctx, it) }
    }

    override fun onSkinChanged(dark: Boolean) {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars = !dark
    }

    override fun scheduleReviewReminder() = ru.norbetia.app.scheduleReviewReminder(ctx)

    override fun requestRecordPermissions(onResult: (Boolean) -> Unit) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            onResult(true)
            return
        }
        onPermission = onResult
        permissionLauncher.launch(
            if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
            else arrayOf(Manifest.permission.RECORD_AUDIO)
        )
    }

    override fun openAppSettings() {
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
    }

    override fun pickGalleryImage(onPicked: (ByteArray?) -> Unit) {
        this.onPicked = onPicked
        pickLauncher.launch("image/*")
    }
}
