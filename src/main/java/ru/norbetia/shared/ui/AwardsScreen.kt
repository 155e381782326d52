package ru.norbetia.shared.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Refresh
import ru.norbetia.shared.Prefs

private fun badges(): List<Badge> {
    // With 12 recorded dates, the fifty badge reads "(12/50)".
    val days = Prefs.recordedDates().size
    val maxStreak = Prefs.maxStreak()
    // When this is null, the first badge falls back to a prompt instead of a date.
    val firstDate = Prefs.firstRecordedDate()
    // Wording depends on whether the app runs in dental mode
    val shift = if (s.dental) "приём" else "смену"
    // Plural form used after the numbers 7, 30 and 50.
    val shifts = if (s.dental) "приёмов" else "смен"

    // In dental mode the last badge becomes null and is filtered out, so badgeCounts reports 5 in
    // total instead of 6. Two badges are always locked, so at most 4 can be unlocked.
    return listOf(
        Badge(
            title = "Первая запись",
            description = firstDate ?: "запиши $shift",
            icon = Icons.Outlined.ContentCut,
            unlocked = days >= 1,
        ),
        Badge(
            title = "Серия 7",
            description = if (maxStreak >= 7) "есть!" else "7 $shifts подряд",
            icon = Icons.Filled.LocalFireDepartment,
            unlocked = maxStreak >= 7,
        ),
        Badge(
            title = "Полтинник",
            description = if (days >= 50) "50 $shifts" else "запиши 50 $shifts ($days/50)",
            icon = Icons.Outlined.Group,
            unlocked = days >= 50,
        ),
        Badge(
            title = "Зовут обратно",
            description = "включится с CRM",
            icon = Icons.Outlined.Refresh,
            unlocked = false,
        ),
        Badge(
            title = "Серия 30",
            description = "запиши 30 $shifts подряд",
            icon = Icons.Filled.LocalFireDepartment,
            unlocked = maxStreak >= 30,
        ),
        if (s.dental) null else Badge(
            title = "Цель ×2",
            description = "закрой цель два месяца подряд",
            icon = Icons.Outlined.EmojiEvents,
            unlocked = false,
        ),
    ).filterNotNull()
}

/** Сколько ачивок открыто и всего. */
fun badgeCounts(): Pair<Int, Int> = badges().let { it.count { b -> b.unlocked } to it.size }
