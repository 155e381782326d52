/*
 * Checks the rules Prefs keeps in a cleared SharedPreferences file. It covers rewriting a legacy
 * server address, resetting monthly earnings once per new month, counting streaks with gaps of up
 * to three days, and keeping recorded dates sorted and unique in one CSV value.
 */
package ru.norbetia.shared

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.russhwolf.settings.SharedPreferencesSettings
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.minus
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val sp = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("prefs-test", 0)

    /**
     * Cleared and re-initialised before each test, so values from earlier tests don't leak in.
     */
    @Before fun setUp() { sp.edit().clear().commit(); Prefs.init(SharedPreferencesSettings(sp)) }

    /**
     * The ISO date n days before today, the form markRecorded takes.
     */
    private fun daysAgo(n: Int) = Dates.today().minus(n, DateTimeUnit.DAY).toString()

    @Test fun legacyServerAddressMigratesOthersStay() {
        sp.edit().putString("serverUrl", "http://203.0.113.10:8080").commit()
        // Reading a legacy address gives the default service URL and writes it back to storage; a
        // value that is set loses its trailing slash.
        assertEquals("https://api.service.example", Prefs.serverUrl)
        assertEquals("https://api.service.example", sp.getString("serverUrl", null))
        Prefs.serverUrl = "http://127.0.0.1:9/"
        assertEquals("http://127.0.0.1:9", Prefs.serverUrl)
    }

    @Test fun newMonthResetsEarningsOnce() {
        // 2000-01 is a past month, so the first ensureGoalMonth zeroes the 500; the second sees
        // the current month and keeps 300.
        sp.edit().putString("goalMonth", "2000-01").putInt("earnedAmount", 500).commit()
        Prefs.ensureGoalMonth()
        assertEquals(0, Prefs.earnedAmount)
        Prefs.earnedAmount = 300
        Prefs.ensureGoalMonth()
        assertEquals(300, Prefs.earnedAmount)
    }

    @Test fun streakKeepsGapsUpToThreeDaysAndSkipsJunk() {
        listOf(daysAgo(1), daysAgo(4), daysAgo(8), daysAgo(9), daysAgo(10), daysAgo(11), "junk").forEach(Prefs::markRecorded)
        // 1 → 4 is a gap of 3 (kept), 4 → 8 a gap of 4 (breaks the current run).
        assertEquals(2, Prefs.streak())
        // Days 8 to 11 ago are four in a row, the longest run.
        assertEquals(4, Prefs.maxStreak())
    }

    @Test fun streakIsZeroWhenTheLastDayIsOverThreeDaysAgo() {
        Prefs.markRecorded(daysAgo(3))
        // A day three days ago still counts as a current streak of 1.
        assertEquals(1, Prefs.streak())
        Prefs.init(SharedPreferencesSettings(sp.also { it.edit().clear().commit() }))
        Prefs.markRecorded(daysAgo(4))
        // A day four days ago ends the current streak at 0 but still counts as a run of 1.
        assertEquals(0, Prefs.streak())
        assertEquals(1, Prefs.maxStreak())
    }

    @Test fun recordedDatesStaySortedWithoutDuplicates() {
        Prefs.markRecorded("2026-03-05")
        Prefs.markRecorded("2026-03-01")
        Prefs.markRecorded("2026-03-05")
        // Both marking and importing merge into one sorted list with duplicates dropped, and the
        // first recorded date is its smallest.
        Prefs.importRecordedDates(listOf("2026-03-03", "2026-03-01", "2026-03-03"))
        assertEquals("2026-03-01,2026-03-03,2026-03-05", sp.getString("recordedDatesCsv", null))
        assertEquals("2026-03-01", Prefs.firstRecordedDate())
    }
}
