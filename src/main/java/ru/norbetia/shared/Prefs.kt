package ru.norbetia.shared

import com.russhwolf.settings.Settings
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

object Prefs {
    private lateinit var s: Settings
    /**
     * Must run before any property here is read or written, because the lateinit field throws on
     * first access otherwise.
     */
    fun init(settings: Settings) { s = settings }

    var serverUrl: String
        get() {
            val raw = s.getString("serverUrl", DEFAULT_SERVER)
            // Migrate stale installs off the raw-IP default.
            if (raw == LEGACY_SERVER) {
                // Writing the new default back means later reads skip this branch.
                s.putString("serverUrl", DEFAULT_SERVER)
                return DEFAULT_SERVER
            }
            return raw
        }
        set(v) = s.putString("serverUrl", v.trimEnd('/'))

    /**
     * The setter trims surrounding whitespace from the token before storing it.
     */
    var token: String
        get() = s.getString("token", "")
        set(v) = s.putString("token", v.trim())
    var barber: String
        get() = s.getString("barber", "")
        set(v) = s.putString("barber", v)
    var shop: String
        get() = s.getString("shop", "")
        set(v) = s.putString("shop", v)


    var role: String
        get() = s.getString("role", "master")
        set(v) = s.putString("role", v)


    // Whether this account's master may sign in on the phone.
    var allowMobile: Boolean
        get() = s.getBoolean("allowMobile", false)
        set(v) = s.putBoolean("allowMobile", v)

    // 0 = not set yet.
    var goalAmount: Int
        get() = s.getInt("goalAmount", 0)
        set(v) = s.putInt("goalAmount", v)

    // goalAmount is a monthly target; earnedAmount is the running month total. On a new calendar
    // month the stored month is updated and earnedAmount starts again from zero.
    fun ensureGoalMonth() {
        val month = Dates.currentMonthIso()
        // An empty stored month never equals the current one, so the first call also zeroes
        // earnedAmount.
        if (s.getString("goalMonth", "") != month) {
            s.putString("goalMonth", month)
            s.putInt("earnedAmount", 0)
        }
    }

    var earnedAmount: Int
        get() = s.getInt("earnedAmount", 0)
        set(v) = s.putInt("earnedAmount", v)

    // Chosen avatar skin. "barber" is the default.
    var skinId: String
        get() = s.getString("skinId", "barber")
        set(v) = s.putString("skinId", v)


    // Offline-demo mode flag.
    var demoMode: Boolean
        get() = s.getBoolean("demoMode", false)
        set(v) = s.putBoolean("demoMode", v)


    // Shift-resume state, kept across an app restart.
    var pendingShiftWrap: Boolean
        get() = s.getBoolean("pendingShiftWrap", false)
        set(v) = s.putBoolean("pendingShiftWrap", v)
    var uploadAuthError: Boolean
        get() = s.getBoolean("uploadAuthError", false)
        set(v) = s.putBoolean("uploadAuthError", v)
    var completedShiftElapsedMs: Long
        get() = s.getLong("completedShiftElapsedMs", 0L)
        set(v) = s.putLong("completedShiftElapsedMs", v)
    var completedShiftChunks: Int
        get() = s.getInt("completedShiftChunks", 0)
        set(v) = s.putInt("completedShiftChunks", v)

    // Owner location.
    var ownerLoc: String
        get() = s.getString("ownerLoc", "")
        set(v) = s.putString("ownerLoc", v)

    // Big goal: name, target amount, amount saved toward it and the date saving started.
    // Empty name = none set yet.
    var bigGoalName: String
        get() = s.getString("bigGoalName", "")
        set(v) = s.putString("bigGoalName", v)
    var bigGoalTarget: Int
        get() = s.getInt("bigGoalTarget", 0)
        set(v) = s.putInt("bigGoalTarget", v)
    var bigGoalSaved: Int
        get() = s.getInt("bigGoalSaved", 0)
        set(v) = s.putInt("bigGoalSaved", v)
    var bigGoalStart: String
        get() = s.getString("bigGoalStart", "")
        set(v) = s.putString("bigGoalStart", v)

    // Recorded days, stored as a sorted comma-separated list of ISO dates.
    fun recordedDates(): Set<String> =
        s.getString("recordedDatesCsv", "").split(',').filter { it.isNotBlank() }.toSet()

    fun markRecorded(day: String) {
        val set = recordedDates().toMutableSet()
        // add returns false for a day already present, so marking it again skips the write. ISO
        // dates sort as text in date order.
        if (set.add(day)) s.putString("recordedDatesCsv", set.sorted().joinToString(","))
    }

    fun importRecordedDates(days: Collection<String>) {
        val merged = recordedDates() + days
        // Writes only when days adds something new. Duplicates within days, or of stored dates,
        // leave the size unchanged.
        if (merged.size != recordedDates().size) s.putString("recordedDatesCsv", merged.sorted().joinToString(","))
    }

    // A streak is a run of recorded days separated by gaps of at most STREAK_MAX_GAP_DAYS. The
    // current streak counts only if the latest recorded day is within that gap of today.
    private const val STREAK_MAX_GAP_DAYS = 3

    fun streak(): Int {
        // Entries that fail to parse as dates are dropped and not counted.
        val days = recordedDates().mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }.sortedDescending()
        if (days.isEmpty()) return 0
        // With today at epoch day 100, a latest day of 97 keeps the streak (gap 3), but 96 gives
        // 0.
        if (Dates.today().toEpochDays() - days[0].toEpochDays() > STREAK_MAX_GAP_DAYS) return 0
        var run = 1
        for (i in 1 until days.size) {
            // Walks back from the newest day and stops at the first gap over the limit, so days
            // 10, 8 and 4 give 2.
            if (days[i - 1].toEpochDays() - days[i].toEpochDays() <= STREAK_MAX_GAP_DAYS) run += 1 else break
        }
        return run
    }

    // "Рекорд серии" — the longest run ever, using the same gap rule as the streak.
    fun maxStreak(): Int {
        val days = recordedDates().mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }.sorted()
        if (days.isEmpty()) return 0
        var best = 1
        var run = 1
        for (i in 1 until days.size) {
            // A gap over the limit starts a new run at 1, and best keeps the longest run seen.
            run = if (days[i].toEpochDays() - days[i - 1].toEpochDays() <= STREAK_MAX_GAP_DAYS) run + 1 else 1
            if (run > best) best = run
        }
        return best
    }

    var streakStandard: Int
        get() = s.getInt("streakStandard", 0)
        set(v) = s.putInt("streakStandard", v)

    var streakShifts: Int
        get() = s.getInt("streakShifts", 0)
        set(v) = s.putInt("streakShifts", v)
    // Defaults to 60.
    var streakThreshold: Int
        get() = s.getInt("streakThreshold", 60)
        set(v) = s.putInt("streakThreshold", v)

    // Earliest recorded day; null when nothing has been recorded yet.
    fun firstRecordedDate(): String? = recordedDates().minOrNull()

    /**
     * Seven entries, oldest first, from six days ago through today, each paired with whether that
     * day is recorded.
     */
    fun lastWeek(): List<Pair<String, Boolean>> = (6 downTo 0).map { off ->
        val d = Dates.today().minus(off, DateTimeUnit.DAY)
        Dates.weekdayShort(d) to (d.toString() in recordedDates())
    }

    private const val DEFAULT_SERVER = "https://api.service.example"
    // The old default. Stored values equal to this are silently upgraded to DEFAULT_SERVER
    // on first read — see [serverUrl]. Only this exact raw-IP string is migrated; any other
    // configured URL is left untouched.
    private const val LEGACY_SERVER = "http://203.0.113.10:8080"
}
