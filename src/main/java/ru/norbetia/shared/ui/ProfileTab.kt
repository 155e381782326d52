/*
 * Draws the profile tab from values in Prefs: the user and shop, the streak card, a badge counter,
 * the skin picker, the demo switch and logout. On entry it fetches streak data from the server and
 * writes it into Prefs. It then bumps a counter that serves as the key of every remembered figure,
 * so they are read from Prefs again. A failed fetch leaves the local figures in place. Picking a
 * skin applies it, stores its id and tells the platform whether it is dark. The awards and logout
 * actions go back to the caller through callbacks.
 */
package ru.norbetia.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.norbetia.shared.Api
import ru.norbetia.shared.PlatformDeps
import ru.norbetia.shared.Prefs
import ru.norbetia.shared.int

/** Вкладка профиля: кто и где, серия, бейджи, скин, демо-режим, выход. */
@Composable
fun ProfileScreen(deps: PlatformDeps, onOpenAwards: () -> Unit, onLogout: () -> Unit) {
    // Bumped after the server's days land in Prefs, so the figures below are read again.
    var synced by remember { mutableIntStateOf(0) }
    // Seeded from Prefs once per entry into composition; the switch below writes both this state
    // and Prefs, so the two stay equal while the screen is shown.
    var demo by remember { mutableStateOf(Prefs.demoMode) }
    // Keyed on Unit, so the fetch runs once each time the screen enters composition and is
    // cancelled when it leaves.
    LaunchedEffect(Unit) {
        // Без сети молча остаёмся на локальных днях.
        try {
            val j = Api.streaks(Prefs.serverUrl, Prefs.token)
            // strs yields an empty list when "days" is missing or is not an array, so an answer
            // without days still reaches importRecordedDates, with no dates.
            Prefs.importRecordedDates(j.strs("days"))
            // Each setting passes its current Prefs value as the fallback, so a key the server
            // leaves out keeps the local setting.
            Prefs.streakStandard = j.int("standard", Prefs.streakStandard)
            Prefs.streakShifts = j.int("shifts", Prefs.streakShifts)
            Prefs.streakThreshold = j.int("threshold", Prefs.streakThreshold)
            // Reached only if every call above returned without throwing; the remembered figures
            // below are recomputed only on this bump.
            synced++
        } catch (e: Exception) { }
    }
    // Keyed on synced rather than on Prefs, so other Prefs changes do not refresh these figures
    // until the next successful sync or a fresh entry into the screen.
    val streak = remember(synced) { Prefs.streak() }
    val best = remember(synced) { Prefs.maxStreak() }
    val week = remember(synced) { Prefs.lastWeek() }
    // Destructures the two counts, earned and total. It is keyed on the skin's dental flag as
    // well, so switching between a dental and a non-dental skin also reruns badgeCounts.
    val (got, all) = remember(synced, s.dental) { badgeCounts() }
    // A shared card modifier: clip comes before background so the fill is cut to the rounded
    // shape, and the border uses the same 16.dp corners. Callers append their own padding and
    // clickable.
    val card = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(s.surface)
        .border(1.dp, s.line, RoundedCornerShape(16.dp))
    // The padding sits outside verticalScroll, so the margins stay fixed while the content scrolls
    // inside them.
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(top = 18.dp, bottom = 12.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        Text("Профиль", color = s.text, fontSize = 23.sp, fontWeight = FontWeight.SemiBold, fontFamily = s.fontH)
        Column(card.padding(15.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(46.dp).clip(CircleShape).background(s.accentDim), contentAlignment = Alignment.Center) {
                    // The first character of the barber's name, upper-cased; an empty name gives
                    // an empty circle instead of a crash.
                    Text(Prefs.barber.take(1).uppercase(), color = s.accent, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = s.fontH)
                }
                Column {
                    Text(Prefs.barber, color = s.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos)
                    // The shop line is left out entirely when the shop is blank, instead of
                    // showing an empty row.
                    if (Prefs.shop.isNotBlank()) Text(Prefs.shop, color = s.muted, fontSize = 13.sp, fontFamily = golos)
                }
            }
            `ComposableSingletons$ProfileScreenKt`.`lambda$-1090160514`()
        }

        // Серия: текущая, рекорд и последние семь дней точками.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(Brush.linearGradient(listOf(s.accentDim, s.surface)))
                .border(1.dp, s.accentEdge, RoundedCornerShape(16.dp)).padding(horizontal = 15.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Overline("СЕРИЯ", color = s.accent)
                Text("рекорд: $best", color = s.muted, fontSize = 12.sp, fontFamily = golos)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.LocalFireDepartment, null, Modifier.size(26.dp), tint = s.accent)
                Text("$streak", color = s.accent, fontSize = 38.sp, fontWeight = FontWeight.SemiBold, fontFamily = oswald)
                Text("дн. в серии", color = s.muted, fontSize = 13.sp, fontFamily = golos)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Each entry of week is destructured as a day label and a flag; a set flag fills
                // the dot with the accent colour and brightens the label.
                week.forEach { (day, on) ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Box(Modifier.size(22.dp).clip(CircleShape).background(if (on) s.accent else s.line))
                        Text(day, color = if (on) s.text else s.muted, fontSize = 10.5.sp, fontFamily = golos)
                    }
                }
            }
        }

        // clickable is applied before padding, so the whole card, padding included, reacts to the
        // tap and shows the ripple.
        Row(
            card.clickable(onClick = onOpenAwards).padding(horizontal = 15.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.EmojiEvents, null, Modifier.size(22.dp), tint = s.accent)
            Text("Бейджи и миссии", Modifier.weight(1f), color = s.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos)
            Text("$got из $all", color = s.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = oswald)
            Icon(Icons.Outlined.ChevronRight, null, Modifier.size(18.dp), tint = s.muted)
        }

        Overline("ОФОРМЛЕНИЕ")
        // Two skins per row; each tile has weight 1, so with an odd count the last tile takes the
        // full row width (five skins give rows of 2, 2 and 1).
        AllSkins.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                // Each tile is drawn in its own skin's colours as a preview. Only the border
                // follows the current skin: 2.dp in the accent colour when the ids match,
                // otherwise 1.dp in the line colour. A tap runs applySkin first, then stores the
                // id and reports skin.dark to the platform.
                row.forEach { skin ->
                    Row(
                        Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(skin.bg)
                            .border(if (skin.id == s.id) 2.dp else 1.dp, if (skin.id == s.id) s.accent else s.line, RoundedCornerShape(12.dp))
                            .clickable { applySkin(skin); Prefs.skinId = skin.id; deps.onSkinChanged(skin.dark) }
                            .padding(horizontal = 12.dp, vertical = 11.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(14.dp).clip(CircleShape).background(skin.accent))
                        Text(skin.name, color = skin.text, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos)
                    }
                }
            }
        }

        Row(card.padding(horizontal = 15.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Демо-режим", color = s.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos)
                Text("примерные клиенты и миссии", color = s.muted, fontSize = 12.sp, fontFamily = golos)
            }
            // The switch is controlled: without demo = it the thumb would not move. The same value
            // is written to Prefs, which the today screen reads when it loads clients.
            Switch(
                demo, { demo = it; Prefs.demoMode = it },
                colors = SwitchDefaults.colors(checkedTrackColor = s.accent, checkedThumbColor = s.onAccent,
                    uncheckedTrackColor = s.surface2, uncheckedThumbColor = s.muted, uncheckedBorderColor = s.line),
            )
        }

        // A text styled as a button, centred by the Column's horizontal align. clip comes before
        // clickable so the ripple keeps the rounded corners.
        Text(
            "ВЫЙТИ", color = s.muted, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = oswald, letterSpacing = 1.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally).clip(RoundedCornerShape(12.dp))
                .border(1.5.dp, s.line, RoundedCornerShape(12.dp)).clickable(onClick = onLogout)
                .padding(horizontal = 32.dp, vertical = 12.dp),
        )
    }
}
