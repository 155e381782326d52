/*
 * Follows a master from the profile into badges and missions, where the lesson fetched from the
 * backend stub is shown. Its audio moment is played and an answer is picked, after which the
 * feedback texts appear. setUp uploads one chunk first so the lesson has a moment to point at, and
 * registers a length for the cached lesson file with the media shadow.
 */
package ru.norbetia.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import backend.BackendStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.norbetia.app.MainActivity
import ru.norbetia.app.resetComposeMainDispatcher
import ru.norbetia.app.ensurePrefs
import ru.norbetia.app.resetRecorderState
import ru.norbetia.app.testApp
import ru.norbetia.shared.Api
import ru.norbetia.shared.Prefs

/** Job 11: awards → the mission and lesson from /v1/game, its audio moment and the answer. */
@RunWith(RobolectricTestRunner::class)
class LessonTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var stub: BackendStub

    @Before fun setUp() {
        resetComposeMainDispatcher()
        stub = BackendStub.start(0)
        resetRecorderState()
        ensurePrefs(testApp)
        Prefs.serverUrl = stub.url(); Prefs.token = "tok-master"
        // The moment the lesson points at is an uploaded chunk of this shop.
        runBlocking { Api.uploadChunk(stub.url(), "tok-master", "shift1_001.m4a", ByteArray(5000)) }
        // Registers media info for the lesson file's path with ShadowMediaPlayer: 60 000 ms long,
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(testApp.cacheDir, "lesson.m4a").path), ShadowMediaPlayer.MediaInfo(60_000, 0))
    }

    @After fun tearDown() = stub.stop()

    /**
     * Substring wait of up to 10 s; within this class it hides TestSupport's waitFor.
     */
    private fun waitFor(t: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun missionLessonAudioAndAnswer() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Профиль").performClick()
        compose.onNodeWithText("Бейджи и миссии").performScrollTo().performClick()
        waitFor("Воск у вас дорогой")
        compose.onNodeWithText("Запись на следующий визит").assertExists()
        compose.onNodeWithText("послушать момент").performScrollTo().performClick()
        // The "стоп" label shows that playback has started.
        waitFor("стоп")
        // Picking this answer must bring up both the next-shift line and the explanation.
        compose.onNodeWithText("У нас профессиональная линейка", substring = true).performScrollTo().performClick()
        waitFor("На следующей смене: «Баночки хватает на три месяца")
        waitFor("Пересчёт на срок службы снимает возражение о цене.")
    }
}
