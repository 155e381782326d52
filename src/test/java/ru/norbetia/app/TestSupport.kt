package ru.norbetia.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.io.File
import java.time.Duration
import java.util.concurrent.Executor
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

val testApp: Application get() = ApplicationProvider.getApplicationContext()

/** What the system's content provider does on a device, with WorkManager's in-memory test database and direct executors. */
fun initTestWorkManager() {
    val direct = Executor { it.run() }
    val config = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build()
    WorkManagerImpl.setDelegate(TestWorkManagerImpl(testApp, config, WorkManagerTaskExecutor(direct)))
}

/**
 * Robolectric empties the main looper between tests. A dispatch that Compose's main dispatcher had
 * posted is lost with it, and the dispatcher, thinking one is still on its way, never posts again:
 * the global snapshot manager stalls and Compose never gets idle. Call first in a Compose test.
 */
fun resetComposeMainDispatcher() {
    val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
        AndroidUiDispatcher::class.java.getDeclaredField(f).apply { isAccessible = true }.setBoolean(d, false)
    d.dispatch(EmptyCoroutineContext, Runnable {}) // runs whatever was left waiting
}

fun resetRecorderState() = with(RecorderService) {
    running.value = false; paused.value = false; breakOn.value = false
    startedAtElapsed.value = 0; chunksDone.value = 0; pausedAccumMs.value = 0; pauseStartedElapsed.value = 0
}

fun idleMain(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Waits for work on real threads; WorkManager starts workers through the main looper. */
fun waitFor(cond: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000
    while (!cond()) {
        check(System.nanoTime() < end) { "condition not met in 10 s" }
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
    }
}

fun chunkNames(): List<String> = RecorderService.chunksDir(testApp).list()!!.sorted()

/** Plays the system's part: hands the intents the app started to one RecorderService. */
class ServiceDriver {
    val service: RecorderService = Robolectric.buildService(RecorderService::class.java).create().get()
    private var id = 0
    fun deliver() {
        while (true) service.onStartCommand(shadowOf(testApp).nextStartedService ?: return, 0, ++id)
    }
    /** The chunk being recorded now (the shadow recorder writes no audio into it). */
    fun rec() = RecorderService::class.java.getDeclaredField("currentFile").apply { isAccessible = true }.get(service) as File
    fun send(action: String) = service.onStartCommand(Intent(testApp, RecorderService::class.java).setAction(action), 0, ++id)
}
