package ru.norbetia.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.norbetia.shared.Api
import ru.norbetia.shared.Dates
import ru.norbetia.shared.PlatformDeps
import ru.norbetia.shared.Prefs
import ru.norbetia.shared.arr
import ru.norbetia.shared.str

// Result of the microphone permission request: start the shift only when granted.
private fun onMicPermissionResult(deps: PlatformDeps, micDeniedState: MutableState<Boolean>, granted: Boolean) {
    var micDenied by micDeniedState
    if (granted) {
        // A grant clears any earlier denial before the shift starts.
        micDenied = false
        deps.shift.start()
    } else micDenied = true
}

private fun onToggleMobile(deps: PlatformDeps, showToast: (String) -> Unit, allowMobileState: MutableState<Boolean>) {
    var allowMobile by allowMobileState
    allowMobile = !allowMobile
    Prefs.allowMobile = allowMobile
    deps.kickUploads()
    showToast(if (allowMobile) "Окей, выгружаем через мобильный" else "Выгрузка только по Wi-Fi")
}

private fun formatElapsed(totalSec: Long): String {
    // Hours are not wrapped or padded, e.g. 3725 seconds gives "1:02:05".
    val h = totalSec / 3600; val m = (totalSec % 3600) / 60; val s = totalSec % 60
    return "$h:${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
}

private fun parseTimeMinutes(t: String): Int? {
    // Only the first two fields are read, so "09:30:00" parses; "9:05" gives 545, and out-of-range
    // values give null.
    val p = t.split(":"); if (p.size < 2) return null
    val h = p[0].trim().toIntOrNull() ?: return null; val mi = p[1].trim().toIntOrNull() ?: return null
    return if (h in 0..23 && mi in 0..59) h * 60 + mi else null
}

// Line for the first upcoming client of today, prefixed with how soon the visit is.
private suspend fun nextClientLine(): String? {
    val server = Prefs.serverUrl; val token = Prefs.token
    // Without a server URL or token, no request is made and no line is shown.
    if (server.isBlank() || token.isBlank()) return null
    val d = Api.today(server, token, Prefs.demoMode)
    val nowMin = Dates.nowMinutesOfDay()
    return d.arr("clients")
        .firstOrNull { it.str("kind") != "past" && it.str("name").isNotBlank() }
        ?.let {
            var line = it.str("name")
            if (it.str("service").isNotBlank()) line += " · ${it.str("service")}"
            val ts = it.str("time"); val m = parseTimeMinutes(ts)
            if (m != null) {
                val diff = m - nowMin
                // A visit time at or before now reads "сейчас"; up to 90 minutes ahead shows the
                // countdown, e.g. 11:00 at 10:00 gives "через 60 мин"; later visits show the clock
                // time. An unparseable time leaves the line without a prefix.
                line = when { m <= nowMin -> "сейчас — $line"; diff <= 90 -> "через $diff мин — $line"; else -> "в $ts — $line" }
            }
            line
        }
}

@Composable
private fun BridgeChip(label: String, onGoToday: () -> Unit) {
    Row(
        modifier = Modifier.clip(RoundedCornerShape(99.dp)).background(s.accentDim)
            .border(1.dp, s.accentEdge, RoundedCornerShape(99.dp))
            .clickable(onClick = onGoToday).padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Person, null, tint = s.accent, modifier = Modifier.size(14.dp))
        Text(label, color = s.text, fontSize = 12.5.sp, fontFamily = golos)
        Icon(Icons.Outlined.ChevronRight, null, tint = s.muted, modifier = Modifier.size(14.dp))
    }
}
