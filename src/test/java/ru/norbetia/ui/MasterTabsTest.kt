/*
 * Opens MainActivity on a chosen tab as a signed-in master against the backend stub and checks
 * what the tabs show. It covers today's clients with a retry after losing the network, the shift
 * review digest, the profile streak built from recorded days, the skin switch surviving a restart,
 * and demo mode with the growth banner after a wrap-up. setUp resets the Compose dispatcher first,
 * then starts the stub and resets WorkManager, recorder state, the skin and prefs, so each test
 * starts on BarberSkin with the master token. The skin test reads a pixel of the drawn window to
 * see that the colour really changed.
 */
package ru.norbetia.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.graphics.toArgb
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.BackendStub
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.norbetia.app.MainActivity
import ru.norbetia.app.resetComposeMainDispatcher
import ru.norbetia.app.ensurePrefs
import ru.norbetia.app.initTestWorkManager
import ru.norbetia.app.resetRecorderState
import ru.norbetia.shared.Api
import ru.norbetia.shared.Prefs
import ru.norbetia.shared.ui.BarberLightSkin
import ru.norbetia.shared.ui.BarberSkin
import ru.norbetia.shared.ui.S
import ru.norbetia.shared.ui.applySkin

/** Jobs 6, 7, 10, 12 and the skin switch: the master's tabs from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MasterTabsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var stub: BackendStub
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Before fun setUp() {
        resetComposeMainDispatcher()
        stub = BackendStub.start(0)
        initTestWorkManager(); resetRecorderState(); applySkin(BarberSkin)
        ensurePrefs(ctx); Prefs.serverUrl = stub.url(); Prefs.token = "tok-master"; Prefs.role = "master"
    }

    @After fun tearDown() = stub.stop()

    /**
     * The "tab" extra picks the start tab; these tests use 1 for today, 2 for the review and 4 for
     * the profile.
     */
    private fun launch(tab: Int) =
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("tab", tab))

    /**
     * Substring wait of up to 10 s for text filled in after a network answer.
     */
    private fun waitText(t: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun todayShowsTheStandInsClientsAndRetriesAfterANetworkError() {
        val first = launch(1)
        waitText("Сергей Волков")
        compose.onNodeWithText("СЛЕДУЮЩИЙ").assertExists()
        // The next client's details are open: notes, params and history.
        compose.onNodeWithText("День рождения в пятницу").assertExists()
        compose.onNodeWithText("Кроп с текстурой", substring = true).assertExists()
        compose.onNodeWithText("Стрижка + укладка, взял пасту").assertExists()
        // The first activity is closed, so the second launch composes a new screen against the
        // stopped server.
        first.close()
        // The port is kept so the restarted stub answers at the serverUrl already stored in Prefs.
        val port = stub.port(); stub.stop()
        launch(1)
        waitText("нет связи")
        stub = BackendStub.start(port)
        // ЕЩЁ РАЗ must reload the list without relaunching.
        compose.onNodeWithText("ЕЩЁ РАЗ").performClick()
        waitText("Сергей Волков")
    }

    @Test fun reviewShowsTheDigest() {
        launch(2)
        waitText("Разбор смены")
        // The review must show the stub's digest: the duration, a reminder that led to a sale, and
        // advice.
        compose.onNodeWithText("6 ч 40 мин").assertExists()
        compose.onNodeWithText("Напомнили Алексею про матовый воск — купил").assertExists()
        compose.onNodeWithText("конкретный день следующего визита", substring = true).assertExists()
    }

    @Test fun profileStreakFollowsTheRecordedDays() {
        // Today's upload joins the account's days 1, 2, 3, 5 and 6 ago: six days within 3-day gaps.
        runBlocking { Api.uploadChunk(stub.url(), "tok-master", "shift1_001.m4a", ByteArray(16)) }
        // A local date far in the past that must stay in the recorded list alongside the server's
        // days.
        Prefs.markRecorded("2020-01-01")
        launch(4)
        waitText("рекорд: 6")
        compose.onNodeWithText("6").assertExists()
        compose.onNodeWithText("1 из 6").assertExists()
        assertTrue("2020-01-01" in Prefs.recordedDates())
        assertEquals(5, Prefs.streakStandard)
        // Loading the profile must also leave streakStandard at 5 and streakThreshold at 20.
        assertEquals(20, Prefs.streakThreshold)
    }

    private fun bottomPixel(sc: ActivityScenario<MainActivity>): Int {
        var px = 0
        // Waits for idle first, so the drawn frame reflects the latest recomposition.
        compose.waitForIdle()
        sc.onActivity { a ->
            val root = a.window.decorView.rootView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            // Pixel (2, height − 2) sits in the bottom-left corner and is compared with the skin's
            // surface colour.
            root.draw(Canvas(bmp)); px = bmp.getPixel(2, root.height - 2)
        }
        return px
    }

    /**
     * NATIVE graphics mode makes Canvas drawing produce real pixels, which bottomPixel needs.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun skinSwitchRecoloursAndSurvivesARestart() {
        val sc = launch(4)
        assertEquals(BarberSkin.surface.toArgb(), bottomPixel(sc))
        compose.onNodeWithText("Барбер светлый").performScrollTo().performClick()
        assertEquals("barberLight", Prefs.skinId)
        assertEquals(BarberLightSkin.surface.toArgb(), bottomPixel(sc))
        // Resets the in-memory skin as a new process would; after recreate, the stored barberLight
        // choice must be applied again.
        applySkin(BarberSkin) // a new process starts on the default skin
        sc.recreate()
        compose.waitForIdle()
        assertEquals(BarberLightSkin, S)
    }

    @Test fun demoModeBringsDemoMissionsAndTheGrowthBannerAfterAWrapUp() {
        launch(4)
        // onNode needs exactly one match, so the demo switch must be the only toggleable node on
        // the profile.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertTrue(Prefs.demoMode)
        compose.onNodeWithText("Бейджи и миссии").performScrollTo().performClick()
        waitText("Позови 10 на повторный")
        // Fills the wrap-up prefs directly, as if a one-hour shift with 12 chunks had just ended.
        Prefs.pendingShiftWrap = true; Prefs.completedShiftElapsedMs = 3_600_000; Prefs.completedShiftChunks = 12
        // Several nodes read Смена; onLast takes the last of them.
        compose.onAllNodesWithText("Смена").onLast().performClick()
        waitText("Скиллы окупаются")
        waitText("Разбор смены") // the wrap-up closes to the review; its digest is in before the tap
        // Tapping the banner must lead back to the demo missions.
        compose.onNodeWithText("Скиллы окупаются").performClick()
        waitText("Позови 10 на повторный")
    }
}
