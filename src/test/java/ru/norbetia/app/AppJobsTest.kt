/*
 * Drives MainActivity and RecorderService together under Robolectric through a master's shift. It
 * covers starting with a stop action and a server hint; pausing, taking a break and ending with
 * the wrap-up and reminder; sending queued chunks once mobile upload is allowed; keeping a chunk
 * when the token is rejected; and the denied-microphone screen. setUp runs in a fixed order: the
 * Compose dispatcher reset first, then the backend stub, test WorkManager, cleared recorder state,
 * the skin, and prefs pointing at the stub with the master token. Intents the activity starts
 * reach the service only through ServiceDriver.deliver, so every tap that may start one is
 * followed by it.
 */
package ru.norbetia.app

import android.Manifest.permission.RECORD_AUDIO
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import backend.BackendStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import ru.norbetia.shared.Api
import ru.norbetia.shared.Prefs
import ru.norbetia.shared.c
import ru.norbetia.shared.ui.BarberSkin
import ru.norbetia.shared.ui.applySkin

/**
 * Fixes the screen at 411×914 dp for every test in the class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class AppJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var stub: BackendStub

    @Before fun setUp() {
        resetComposeMainDispatcher()
        stub = BackendStub.start(0)
        initTestWorkManager()
        resetRecorderState()
        applySkin(BarberSkin)
        // Server, token and role are set before any test launches the activity, so it opens as a
        // signed-in master rather than on the connect screen.
        ensurePrefs(testApp); Prefs.serverUrl = stub.url(); Prefs.token = "tok-master"; Prefs.role = "master"
    }

    @After fun tearDown() = stub.stop()

    private fun launchAndStart(): ServiceDriver {
        // Granting RECORD_AUDIO first lets the start tap go straight to recording; the denied path
        // is covered by micDeniedShowsItsScreenWhoseButtonOpensAppSettings.
        shadowOf(testApp).grantPermissions(RECORD_AUDIO)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText(c.startShift).performClick()
        // deliver() feeds each intent the activity started into onStartCommand until none is left,
        // so the service is recording when this returns.
        return ServiceDriver().apply { deliver() }
    }

    private fun click(text: String, svc: ServiceDriver) { compose.onNodeWithText(text).performClick(); svc.deliver() }

    @Test fun startShiftRecordsWithAStopActionInTheNotification() {
        val svc = launchAndStart()
        assertTrue(RecorderService.running.value)
        compose.onNodeWithText(c.recLabel).assertExists()
        val n = shadowOf(svc.service).lastForegroundNotification
        // single() also fails if the notification carries no action or more than one.
        assertEquals("Закончить", n.actions.single().title)
        // The heartbeat brings the message the server holds for this master back as a hint.
        val nm = testApp.getSystemService(NotificationManager::class.java)
        // The hint is matched by its channel "hints" and its text. waitFor idles the main looper
        // and sleeps between checks for up to 10 s, since the heartbeat answer comes over a real
        // socket.
        waitFor { shadowOf(nm).allNotifications.any { it.channelId == "hints" && "матовый воск" in it.extras.getString("android.text").orEmpty() } }
    }

    @Test fun pauseBreakStopShowWrapUpAndScheduleTheReminder() {
        val svc = launchAndStart()
        // 5000 bytes is over the 4096-byte keep limit, so the 30 s rotation inside this 40 s keeps
        // the chunk.
        svc.rec().writeBytes(ByteArray(5000)); idleMain(40)
        click(c.pauseClient, svc); idleMain(20)
        click("Возобновить запись", svc); idleMain(5)
        click("ПЕРЕРЫВ", svc); idleMain(15)
        click("ПРОДОЛЖИТЬ", svc); idleMain(5)
        click(c.endShift, svc)
        // Active time is 40 + 5 + 5 = 50 s; the 20 s pause and the 15 s break are left out.
        compose.onNodeWithText("0:00:50").assertExists()
        compose.onNodeWithText("выгружено: 1").assertExists()
        // get() returns at once because WorkManager runs on direct executors; single() requires
        // exactly one reminder.
        val reminder = WorkManager.getInstance(testApp).getWorkInfosForUniqueWork("review_reminder").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, reminder.state)
    }

    @Test fun mobileToggleSendsWaitingChunksAndDropsRejectedOnes() {
        val cm = testApp.getSystemService(ConnectivityManager::class.java)
        // Marks the active network validated; the waiting chunks still stay queued until the
        // mobile toggle below is tapped.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val dir = RecorderService.chunksDir(testApp)
        // Bytes 0, 1, 2 and so on, wrapping past 127, so the audio read back can be compared with
        // the original byte for byte.
        val audio = ByteArray(5000) { it.toByte() }
        val good = File(dir, "shift1_001.m4a").apply { writeBytes(audio) }
        // A zero-byte chunk that the upload is expected to drop rather than keep.
        val empty = File(dir, "shift1_002.m4a").apply { writeBytes(ByteArray(0)) }
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("ждут выгрузки: 2").assertExists()
        compose.onNodeWithText("Выгружать через мобильный интернет").performClick()
        // Both files must disappear: the good one once uploaded, the empty one once rejected.
        waitFor { !good.exists() && !empty.exists() }
        // Fragment 1 on the stub must hold exactly the good chunk's bytes, and rejecting the empty
        // one must not count as an auth error.
        assertArrayEquals(audio, runBlocking { Api.fragmentAudio(stub.url(), "tok-master", 1) })
        assertFalse(Prefs.uploadAuthError)
    }

    @Test fun uploadWithARejectedTokenKeepsTheChunkAndSetsTheAuthNote() {
        // A connected Wi-Fi network, so the upload is not held back waiting for the mobile
        // setting.
        shadowOf(testApp.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        Prefs.token = "tok-unknown"
        val f = File(RecorderService.chunksDir(testApp), "shift1_001.m4a").apply { writeBytes(ByteArray(5000)) }
        // Enqueued directly, without the UI; the file must still exist after the auth error is
        // set.
        UploadWorker.enqueue(testApp, f)
        waitFor { Prefs.uploadAuthError }
        assertTrue(f.exists())
    }

    @Test fun micDeniedShowsItsScreenWhoseButtonOpensAppSettings() {
        shadowOf(testApp).denyPermissions(RECORD_AUDIO)
        val sc = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText(c.startShift).performClick()
        sc.onActivity { a ->
            val req = shadowOf(a).lastRequestedPermission
            // Robolectric records the permission request but never answers it, so the test hands
            // back PERMISSION_DENIED for every requested permission itself.
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        compose.onNodeWithText("ОТКРЫТЬ НАСТРОЙКИ").performClick()
        sc.onActivity { a ->
            val i = shadowOf(a).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.action)
            assertEquals("package:${a.packageName}", i.dataString)
        }
    }
}
