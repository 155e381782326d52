package ru.norbetia.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.minus
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norbetia.app.MainActivity
import ru.norbetia.app.resetComposeMainDispatcher
import ru.norbetia.app.ensurePrefs
import ru.norbetia.shared.Dates
import ru.norbetia.shared.Prefs
import ru.norbetia.shared.money
import ru.norbetia.shared.ui.BarberSkin
import ru.norbetia.shared.ui.PriemSkin
import ru.norbetia.shared.ui.TodayChip
import ru.norbetia.shared.ui.TodayClient
import ru.norbetia.shared.ui.applySkin
import ru.norbetia.shared.ui.badgeCounts
import ru.norbetia.shared.ui.todayClient

/** The screens' own rules: goal figures, big-goal cap, next-client line, badges, today's mapping. */
@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /** A server answering every path with [body]. */
    private var body = "{}"
    private val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> val b = body.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        start()
    }

    @Before fun setUp() {
        resetComposeMainDispatcher()
        applySkin(BarberSkin)
        ensurePrefs(ctx); Prefs.serverUrl = "http://127.0.0.1:${srv.address.port}"; Prefs.token = "tok-master"; Prefs.role = "master"
    }

    @After fun tearDown() = srv.stop(0)

    private fun launch(tab: Int) =
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("tab", tab))

    private fun waitText(vararg any: String) = compose.waitUntil(10_000) {
        any.any { compose.onAllNodes(hasText(it, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun goalShowsThePerDayFigureThenTheDoneView() {
        Prefs.ensureGoalMonth(); Prefs.goalAmount = 100_000; Prefs.earnedAmount = 40_000
        launch(3)
        // Every other remaining day is a work day, rounded up; the rest is split over them.
        val work = (Dates.daysLeftInMonth() + 1) / 2
        waitText("осталось ${money(60_000)} · ~$work рабочих дней · ≈${money(60_000 / work)}/день")
        compose.onAllNodes(hasSetTextAction()).onLast().performScrollTo().performTextReplacement("60000")
        compose.onAllNodesWithText("+").onLast().performScrollTo().performClick()
        waitText("Цель выполнена!")
        assertEquals(100_000, Prefs.earnedAmount)
    }

    @Test fun bigGoalCashStopsAtTheTarget() {
        Prefs.ensureGoalMonth(); Prefs.goalAmount = 100_000
        Prefs.bigGoalName = "Кресло"; Prefs.bigGoalTarget = 30_000_000; Prefs.bigGoalSaved = 22_000_000
        Prefs.bigGoalStart = Dates.currentMonthIso()
        launch(3)
        waitText("73%") // saved * 100 is past Int's range here
        compose.onNodeWithText("Кресло").performScrollTo().performClick()
        compose.onAllNodes(hasSetTextAction())[0].performScrollTo().performTextReplacement("9000000")
        compose.onAllNodesWithText("+")[0].performScrollTo().performClick()
        waitText("Собрано! Забирай мечту.")
        assertEquals(30_000_000, Prefs.bigGoalSaved)
    }

    @Test fun nextClientLineSaysNowSoonOrTheTime() {
        // A zone where it is now between 12:00 and 13:00, so every case has room today.
        val zone = java.util.TimeZone.getDefault()
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(12 - java.time.OffsetDateTime.now(java.time.ZoneOffset.UTC).hour)))
        try {
            val now = Dates.nowMinutesOfDay()
            val soon = "%02d:%02d".format((now + 31) / 60, (now + 31) % 60)
            var sc: ActivityScenario<MainActivity>? = null
            for ((t, line) in listOf("00:00" to listOf("сейчас — Вася · Стрижка"),
                    soon to listOf("через 31 мин — Вася", "через 30 мин — Вася"), "23:59" to listOf("в 23:59 — Вася"))) {
                // The past client and the nameless one are skipped.
                body = """{"clients":[{"time":"07:00","name":"Был","kind":"past"},{"time":"08:00","name":"","kind":"upcoming"},
                    {"time":"$t","name":"Вася","service":"Стрижка","kind":"next"}]}"""
                sc?.close(); sc = launch(0)
                waitText(*line.toTypedArray())
            }
        } finally { java.util.TimeZone.setDefault(zone) }
    }

    @Test fun badgesFollowRecordedDaysAndDentalDropsOne() {
        fun days(n: Int, step: Int) = (0 until n).map { Dates.today().minus(400 + it * step, DateTimeUnit.DAY).toString() }
        assertEquals(0 to 6, badgeCounts())
        Prefs.importRecordedDates(days(50, 4)) // fifty days, no two within a streak
        assertEquals(2 to 6, badgeCounts())
        applySkin(PriemSkin)
        assertEquals(2 to 5, badgeCounts())
        applySkin(BarberSkin)
        Prefs.importRecordedDates(days(30, 1)) // a 30-day run: both streak badges
        assertEquals(4 to 6, badgeCounts())
    }

    @Test fun todayClientTakesTheServersKeys() {
        val j = Json.parseToJsonElement("""{"time":"13:00","name":"С","service":"x","kind":"next","last_seen":"вчера",
            "params":"p","product":"v","topic":"t","date_note":"ДР","client_id":"c-1","last_photo_url":"u",
            "chips":["А","Б"],"history":[{"date":"2025-05-01","text":"h"}]}""").jsonObject
        assertEquals(
            TodayClient("13:00", "С", "x", "next", "вчера", "p", "v", "t", "ДР", "c-1", "u",
                listOf(TodayChip("А"), TodayChip("Б")), listOf("2025-05-01" to "h")),
            todayClient(j),
        )
        assertEquals(TodayClient("", "Н", "", ""), todayClient(Json.parseToJsonElement("""{"name":"Н"}""").jsonObject))
    }
}
