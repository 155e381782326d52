package ru.norbetia.shared.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.norbetia.shared.PlatformDeps
import ru.norbetia.shared.Prefs

@Composable fun AwardsScreen(deps: PlatformDeps, onBack: () -> Unit) {
    // Computed once and kept across recompositions, so the badge list and the unlocked count
    // reflect the state when the screen opened.
    val badges = remember { badges() }
    val unlocked = badges.count { it.unlocked }
    // Read once when the screen enters composition, so changing demo mode while it is open has no
    // effect until it is reopened.
    val demo = remember { Prefs.demoMode }
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(top = 18.dp, bottom = 8.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(13.dp),
        horizontalAlignment = Alignment.Start) {
        // The whole row is clickable, so tapping either the icon or the label calls onBack.
        Row(Modifier.clickable(onClick = onBack), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.ArrowBack, null, Modifier.size(15.dp), s.muted)
            Text("Профиль", color = s.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos)
        }
        Text("Бейджи и миссии", color = s.text, fontSize = 23.sp, fontWeight = FontWeight.SemiBold, fontFamily = s.fontH)

        // Growth chart is shown only in demo mode
        if (demo) GrowthCard()

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
            Text("МИССИЯ", color = s.muted, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = golos, letterSpacing = 1.4.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Schedule, null, Modifier.size(11.dp), s.muted)
                Text("неделя на выполнение", color = s.muted, fontSize = 11.sp, fontFamily = golos)
            }
        }
        // Demo mode shows sample missions; otherwise the real mission section
        if (demo) {
            listOf(Triple("Позови 10 на повторный", 7, 10), Triple("5 смен подряд без пропуска", 4, 5),
                   Triple("15 допуслуг за неделю", 15, 15)).forEach { (n, c, m) -> MissionRow(n, c, m) }
        } else {
            MissionAndLessonSection(deps)
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
            Text("БЕЙДЖИ", color = s.muted, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = golos, letterSpacing = 1.4.sp)
            // The header reads e.g. "4 / 9", and "0 / 0" when there are no badges.
            Text("$unlocked / ${badges.size}", color = s.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = oswald)
        }
        // Lays badges out three per row: 7 badges give rows of 3, 3 and 1, and the last row gets
        // two spacers. An empty list draws no rows.
        badges.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                row.forEach { b -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { BadgeCell(b) } }
                // Pad incomplete rows so cells keep the same width
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }

        // Adds to the column's 13.dp spacing before the bottom padding.
        Spacer(Modifier.height(6.dp))
    }
}
