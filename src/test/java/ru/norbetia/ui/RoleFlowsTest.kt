package ru.norbetia.ui

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.norbetia.app.MainActivity
import ru.norbetia.app.resetComposeMainDispatcher
import ru.norbetia.app.ensurePrefs
import ru.norbetia.app.idleMain
import ru.norbetia.shared.Api
import ru.norbetia.shared.Dates
import ru.norbetia.shared.FrontDeskStore
import ru.norbetia.shared.Prefs
import ru.norbetia.shared.ui.OC

/** Jobs 13 and 14: the owner's and the front desk's flows from MainActivity, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RoleFlowsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var stub: BackendStub

    @Before fun setUp() {
        resetComposeMainDispatcher()
        stub = BackendStub.start(0)
        ensurePrefs(ApplicationProvider.getApplicationContext<Context>())
        FrontDeskStore.reset()
        Prefs.serverUrl = stub.url()
    }

    @After fun tearDown() = stub.stop()

    private fun shown(t: String) = compose.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(t: String) = compose.waitUntil(10_000) { shown(t) }
    private fun press(t: String) = compose.onNodeWithText(t).performClick()
    private fun tap(t: String) = compose.onNodeWithText(t).performScrollTo().performClick()

    @Test fun ownerSeesOnboardingThenSummaryAndAnEmptyShopSeesTheEmptyStaffCard() {
        runBlocking { repeat(2) { Api.uploadChunk(stub.url(), "tok-master", "shift1_00$it.m4a", ByteArray(5000)) } }
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNode(hasSetTextAction()).performTextReplacement("OWNER1")
        tap("ПОДКЛЮЧИТЬСЯ")
        waitFor("К СВОДКЕ"); press("К СВОДКЕ")
        waitFor("1 мин записи · 2 фрагм.")
        compose.onNodeWithText("Олег").assertExists()
        tap("Север — Мира")
        compose.waitUntil(10_000) { shown("Олег") && !shown("Иван") }
        assertEquals("mira", Prefs.ownerLoc)
        compose.onNodeWithContentDescription("Предыдущий день").performScrollTo().performClick()
        waitFor(Dates.dayStrIso(Dates.yesterdayIso()))
        waitFor("0 мин записи · 0 фрагм.") // the other day's figures are in, so the page no longer grows under the tap
        tap(OC.logout)
        waitFor("ПОДКЛЮЧИТЬСЯ")
        compose.onNode(hasSetTextAction()).performTextReplacement("OWNER2")
        tap("ПОДКЛЮЧИТЬСЯ")
        waitFor("К СВОДКЕ"); press("К СВОДКЕ")
        waitFor(OC.staffEmpty)
        compose.onNodeWithText(OC.moreWebTitle).assertExists()
    }

    @Test fun frontDeskActsOnSignalsAndShowsOffline() {
        Prefs.token = "tok-desk"; Prefs.role = "front_desk"
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("Алексей спрашивал")
        waitFor("на связи")
        compose.onAllNodesWithText("СДЕЛАНО")[0].performScrollTo().performClick()
        compose.waitUntil(10_000) { !shown("Алексей спрашивал") }
        assertEquals(200, actElsewhere(stub, 3))
        tap("СДЕЛАНО")
        waitFor("уже обработали")
        compose.waitUntil(10_000) { !shown("Никита") }
        tap("ПОКАЗАТЬ QR"); press("СОГЛАСИЕ ВЗЯТО")
        waitFor("Согласие взято ✓")
        // A signal that comes while the list is open shows there and is notified at the duty's 5 s pace.
        stub.addSignal("Олег", "upsell", "Роман спрашивал про бальзам"); idleMain(5)
        waitFor("Роман спрашивал")
        val nm = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
        compose.waitUntil(10_000) { shadowOf(nm).allNotifications.any { it.channelId == "desk" && "Роман" in it.extras.getString("android.text").orEmpty() } }
        tap("КРЕСЛА · 2")
        waitFor("Олег")
        stub.stop(); idleMain(5)
        waitFor("нет связи")
        tap(OC.logout)
        waitFor("ПОДКЛЮЧИТЬСЯ")
    }
}
