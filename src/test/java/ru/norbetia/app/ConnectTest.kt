/*
 * Walks the connect screen of a fresh app against the backend stub. A blank code is ignored, and a
 * wrong code and an unreachable server each show their own card. A good code saves token and
 * server, leads through the greeting to the tabs, and logout returns to the form. Prefs are
 * expected to start with an empty token; the dental-skin test instead presets server, token and
 * skin so the app opens past the form.
 */
package ru.norbetia.app

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norbetia.shared.Prefs

/** Jobs 1, 2 (the master's route) and 15 from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var stub: BackendStub

    @Before fun setUp() {
        resetComposeMainDispatcher()
        stub = BackendStub.start(0)
        ensurePrefs(ApplicationProvider.getApplicationContext<Context>())
        resetRecorderState()
    }

    @After fun tearDown() = stub.stop()

    /**
     * All editable text nodes in screen order; the helpers take index 0 as the server field and
     * index 1 as the code field.
     */
    private fun fields() = compose.onAllNodes(hasSetTextAction())

    private fun connect(server: String, code: String) {
        ActivityScenario.launch(MainActivity::class.java)
        // The server field is filled only after "Barber" has been tapped five times.
        repeat(5) { compose.onNodeWithText("Barber").performClick() }
        fields()[0].performTextReplacement(server)
        fields()[1].performTextReplacement(code)
        pressConnect()
    }

    /**
     * Scrolls first, since the button may sit below the visible part of the form.
     */
    private fun pressConnect() = compose.onNodeWithText("ПОДКЛЮЧИТЬСЯ").performScrollTo().performClick()

    /**
     * Substring match with a 10 s limit, for text that appears only after a network answer.
     */
    private fun waitForText(t: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun emptyCodeDoesNothing() {
        // Three spaces count as an empty code: no error card, no token, and the form is still
        // shown.
        connect(stub.url(), "   ")
        compose.onNodeWithText("ПОДКЛЮЧИТЬСЯ").assertExists()
        assertEquals("", Prefs.token)
        assertEquals(0, compose.onAllNodes(androidx.compose.ui.test.hasText("Код не подошёл", substring = true)).fetchSemanticsNodes().size)
    }

    @Test fun badCodeAndNoNetworkShowTheirCards() {
        connect(stub.url(), "NOPE")
        waitForText("Код не подошёл")
        // Stopping the stub makes the second press find no server, which must show the
        // no-connection card instead.
        stub.stop()
        pressConnect()
        waitForText("Нет связи")
        assertEquals("", Prefs.token)
    }

    @Test fun goodCodeGreetsThenTheTabsAndLogoutLeadsBack() {
        // The stub accepts MASTER1 and answers with the token tok-master.
        connect(stub.url(), "MASTER1")
        waitForText("Привет, Иван!")
        assertEquals("tok-master", Prefs.token)
        assertEquals(stub.url(), Prefs.serverUrl)
        // Two ДАЛЬШЕ taps and then ПОГНАЛИ take the greeting screens through to the tabs.
        repeat(2) { compose.onNodeWithText("ДАЛЬШЕ").performClick() }
        compose.onNodeWithText("ПОГНАЛИ").performClick()
        compose.onNodeWithText("Профиль").performClick()
        compose.onNodeWithText("ВЫЙТИ").performScrollTo().performClick()
        waitForText("ПОДКЛЮЧИТЬСЯ")
        assertEquals("", Prefs.token)
    }

    @Test fun dentalSkinRewordsAndHidesTodayAndGoal() {
        Prefs.serverUrl = stub.url(); Prefs.token = "tok-master"; Prefs.skinId = "dental"
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Начать приём").assertExists()
        for (hidden in listOf("Сегодня", "Цель", "Смена"))
            // Exact text match; the label goes first as the assertion message, so a failure names
            // the text that showed.
            assertEquals(hidden, 0, compose.onAllNodes(androidx.compose.ui.test.hasText(hidden)).fetchSemanticsNodes().size)
    }
}
