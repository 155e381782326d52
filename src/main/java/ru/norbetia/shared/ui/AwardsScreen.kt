/*
 * Builds the awards screen from locally stored recording stats: badges() turns counts from Prefs
 * into a list of Badge entries, and both badgeCounts() and AwardsScreen derive their
 * unlocked/total figures from that list. AwardsScreen stacks a back link, a title, a demo-only
 * growth card, a mission block and a three-column badge grid inside one vertical scroll. In demo
 * mode the missions and growth card are fixed sample data; otherwise the mission block is
 * MissionAndLessonSection fed with the screen's PlatformDeps. GrowthCard, MissionRow and BadgeCell
 * only draw what they are given and hold no state.
 */
package ru.norbetia.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.TrendingUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.norbetia.shared.PlatformDeps
import ru.norbetia.shared.Prefs

/**
 * Rebuilt from Prefs on every call, so each caller gets a fresh snapshot. The unlock rules are: at
 * least 1 recorded day, a max streak of at least 7, at least 50 days, never, a max streak of at
 * least 30, and never.
 */
private fun badges(): List<Badge> {
    // Counts the size of the recorded-dates collection, so the 1-day and 50-day thresholds are
    // compared against this size.
    val days = Prefs.recordedDates().size
    val maxStreak = Prefs.maxStreak()
    // May be null. In that case the first badge's description falls back to a prompt to record the
    // first shift or visit instead of showing a date.
    val firstDate = Prefs.firstRecordedDate()
    // Wording depends on whether the app runs in dental mode
    val shift = if (s.dental) "приём" else "смену"
    // Plural genitive form, used after numbers such as 7, 30 and 50 in the descriptions below.
    val shifts = if (s.dental) "приёмов" else "смен"

    // List order is the grid order. The last entry is null in dental mode and filterNotNull drops
    // it, leaving 5 badges there and 6 otherwise. With days = 12, the third description reads
    // "запиши 50 … (12/50)".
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

/**
 * onBack fires from the header row. deps reaches only the non-demo mission section.
 */
@Composable fun AwardsScreen(deps: PlatformDeps, onBack: () -> Unit) {
    // remember without keys computes the list once while this screen stays in composition. New
    // records made meanwhile update neither the grid nor the counter until the screen is
    // re-entered.
    val badges = remember { badges() }
    // Derived from the remembered list, so the header counter always matches the grid below it.
    val unlocked = badges.count { it.unlocked }
    // Read once, like the badges, so toggling demo mode elsewhere does not switch this screen's
    // content while it stays composed.
    val demo = remember { Prefs.demoMode }
    // Padding is applied before verticalScroll, so the margins stay fixed and only the content
    // inside them scrolls. The 13dp spacing separates every child, including each mission and
    // badge row.
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(top = 18.dp, bottom = 8.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(13.dp),
        horizontalAlignment = Alignment.Start) {
        // The arrow and the label sit inside one clickable Row, so tapping either triggers onBack.
        Row(Modifier.clickable(onClick = onBack), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.ArrowBack, null, Modifier.size(15.dp), s.muted)
            Text("Профиль", color = s.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos)
        }
        Text("Бейджи и миссии", color = s.text, fontSize = 23.sp, fontWeight = FontWeight.SemiBold, fontFamily = s.fontH)

        // Growth chart is shown only in demo mode
        if (demo) GrowthCard()

        // SpaceBetween pushes the label to the left edge and the time hint to the right edge.
        // Bottom alignment lines up the two different font sizes along their lower edge.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
            Text("МИССИЯ", color = s.muted, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = golos, letterSpacing = 1.4.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Schedule, null, Modifier.size(11.dp), s.muted)
                Text("неделя на выполнение", color = s.muted, fontSize = 11.sp, fontFamily = golos)
            }
        }
        // Demo mode shows sample missions; otherwise the real mission section
        if (demo) {
            // Each Triple is name, current and target. The third one is 15/15, so it shows as
            // completed with a check mark. The others show counts such as 7/10.
            listOf(Triple("Позови 10 на повторный", 7, 10), Triple("5 смен подряд без пропуска", 4, 5),
                   Triple("15 допуслуг за неделю", 15, 15)).forEach { (name, cur, max) -> MissionRow(name, cur, max) }
        } else {
            MissionAndLessonSection(deps)
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
            Text("БЕЙДЖИ", color = s.muted, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = golos, letterSpacing = 1.4.sp)
            // With 2 of 6 badges unlocked this shows "2 / 6".
            Text("$unlocked / ${badges.size}", color = s.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = oswald)
        }
        // chunked(3) splits 6 badges into two full rows. The 5 dental badges become rows of 3 and
        // 2, and the shorter row gets one padding Spacer.
        badges.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                // weight(1f) on each Box gives every cell an equal third of the row width.
                row.forEach { b -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { BadgeCell(b) } }
                // Pad incomplete rows so cells keep the same width
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }

        // Adds 6dp below the grid on top of the column's 13dp spacing, leaving room at the end of
        // the scroll.
        Spacer(Modifier.height(6.dp))
    }
}

// ── Карточка «Скиллы приводят людей»
@Composable
private fun GrowthCard() {
    // Takes no parameters and reads no preferences, so every figure on the card is fixed. The clip
    // and border share the 16dp shape, so the gradient fill and the outline follow the same
    // corners.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(listOf(s.accentDim, s.surface)))
            .border(1.dp, s.accentEdge, RoundedCornerShape(16.dp))
            .padding(horizontal = 15.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.TrendingUp, null, Modifier.size(12.dp), tint = s.accent)
            Text("СКИЛЛЫ ПРИВОДЯТ ЛЮДЕЙ", color = s.accent, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = golos, letterSpacing = 1.3.sp)
        }
        Text("За неделю прокачал два навыка — и людей записалось больше.",
            color = s.text, fontSize = 13.5.sp, lineHeight = 19.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos)
        // Прокачки
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each entry maps a skill to a pair of old and new levels, drawn as "Lv.3 → Lv.4".
            listOf("Допродажа" to (3 to 4), "Консультация" to (4 to 5)).forEach { (skill, lv) ->
                Row(Modifier.clip(RoundedCornerShape(99.dp)).background(s.surface2).border(1.dp, s.line, RoundedCornerShape(99.dp)).padding(horizontal = 10.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(skill, color = s.text, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos)
                    Text("Lv.${lv.first}", color = s.muted, fontSize = 11.sp, fontFamily = golos)
                    Icon(Icons.Outlined.ArrowForward, null, Modifier.size(10.dp), tint = s.accent)
                    Text("Lv.${lv.second}", color = s.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos)
                }
            }
        }
        // До/после + большая цифра
        Row(Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The bars use this week's 20 as full scale. Last week's 14 gives 14/20 = 0.7, which
            // matches the hard-coded 0.7f fill below.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The fixed 62dp label width makes both bars start at the same x position, so
                    // their lengths can be compared.
                    Text("та неделя", modifier = Modifier.width(62.dp), color = s.muted, fontSize = 9.5.sp, fontFamily = golos)
                    Box(Modifier.weight(1f).height(5.dp).clip(RoundedCornerShape(99.dp)).background(s.line)) {
                        Box(Modifier.fillMaxWidth(0.7f).fillMaxHeight().clip(RoundedCornerShape(99.dp)).background(s.lineHi))
                    }
                    Text("14", color = s.muted, fontSize = 11.sp, fontFamily = golos)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("эта неделя", modifier = Modifier.width(62.dp), color = s.text, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos)
                    Box(Modifier.weight(1f).height(5.dp).clip(RoundedCornerShape(99.dp)).background(s.line)) {
                        Box(Modifier.fillMaxWidth().fillMaxHeight().clip(RoundedCornerShape(99.dp))
                            .background(Brush.horizontalGradient(listOf(s.accent, s.accentHi))))
                    }
                    Text("20", color = s.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = golos)
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // 20 − 14 = 6, the difference between the two bar labels.
                Text("+6", color = s.accent, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = oswald)
                Text("ЗАПИСЕЙ", color = s.muted, fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = golos, letterSpacing = 0.8.sp)
            }
        }
    }
}

// Draws a single mission's name and progress bar, followed by either its count or a completion mark.
@Composable
private fun MissionRow(name: String, cur: Int, max: Int) {
    // Reaching or passing the target counts as done: 15/15 is done, 4/5 is not.
    val done = cur >= max
    // When done, the border switches to the success colour at 40% alpha. Otherwise it uses the
    // neutral line colour.
    Row(modifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(14.dp)).background(s.surface)
        .border(1.dp, if (done) s.success.copy(alpha=.4f) else s.line, RoundedCornerShape(14.dp))
        .padding(horizontal=14.dp, vertical=12.dp),
        horizontalArrangement=Arrangement.spacedBy(13.dp),
        verticalAlignment=Alignment.CenterVertically) {
        Column(modifier=Modifier.weight(1f), verticalArrangement=Arrangement.spacedBy(7.dp)) {
            Text(name, color=s.text, fontSize=13.5.sp, fontWeight=FontWeight.SemiBold, fontFamily=golos)
            Box(modifier=Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(99.dp)).background(s.line)) {
                // The fill is cur/max clamped to 0..1. For example, 7/10 fills 0.7 of the track,
                // and 12/10 clamps to a full bar instead of overflowing.
                Box(modifier=Modifier.fillMaxWidth((cur.toFloat()/max).coerceIn(0f,1f)).fillMaxHeight()
                    .clip(RoundedCornerShape(99.dp)).background(if (done) s.success else s.accent))
            }
        }
        // Once done, the numeric count is replaced by the check circle, so counts above the target
        // are never shown.
        if (done) {
            Box(modifier=Modifier.size(27.dp).clip(CircleShape).background(s.success), contentAlignment=Alignment.Center) {
                Icon(Icons.Outlined.Check,null,modifier=Modifier.size(14.dp),tint=Color.White)
            }
        } else {
            Text("$cur/$max", color=s.accent, fontSize=16.sp, fontWeight=FontWeight.SemiBold, fontFamily=oswald)
        }
    }
}

// Badge tile: locked badges are dimmed and drawn with a dashed border.
@Composable private fun BadgeCell(b: Badge) {
    // alpha comes first in the chain, so the 0.62 dimming of locked tiles covers the background,
    // border, icon and both texts.
    Column(modifier = Modifier.fillMaxWidth().alpha(if (b.unlocked) 1f else 0.62f)
        .clip(RoundedCornerShape(16.dp)).background(S.surface)
        .then(if (b.unlocked) Modifier.border(1.dp, S.line, RoundedCornerShape(16.dp))
              else Modifier.dashedBorder(S.lineHi, 16.dp, 1.dp))
        .padding(horizontal = 8.dp, vertical = 13.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // Unlocked badges get a radial accent fill. Locked ones get a fully transparent gradient,
        // so the tile surface shows through and only the 2dp ring is visible.
        Box(Modifier.size(52.dp).clip(CircleShape)
            .background(if (b.unlocked) Brush.radialGradient(listOf(S.accentHi, S.accent))
                        else Brush.radialGradient(listOf(Color.Transparent, Color.Transparent)))
            .border(2.dp, if (b.unlocked) S.accentEdge else S.line, CircleShape),
            contentAlignment = Alignment.Center) {
            // The icon tint flips between the on-accent colour and the muted colour, so it stays
            // readable against the filled or empty circle.
            Icon(b.icon, null, tint = if (b.unlocked) S.onAccent else S.muted, modifier = Modifier.size(22.dp))
        }
        Text(b.title, color = S.text, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, fontFamily = golos,
            textAlign = TextAlign.Center, lineHeight = 14.sp)
        // Shows the description text built in badges(), such as a first date or a progress figure
        // like "(12/50)".
        Text(b.description, color = S.muted, fontSize = 9.5.sp, fontFamily = golos, textAlign = TextAlign.Center, lineHeight = 13.sp)
    }
}
