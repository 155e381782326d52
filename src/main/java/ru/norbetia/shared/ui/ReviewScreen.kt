/*
 * Shows the evening digest of the day, loaded from the server for today's date. The load runs in
 * an effect keyed on an attempt counter, and the retry card bumps that counter to start the load
 * again. The screen shows either the error card, a loading card or the content: a summary, stat
 * tiles three to a row, timed moments with a coloured dot, and a tip for tomorrow.
 */
package ru.norbetia.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import kotlinx.serialization.json.JsonObject
import ru.norbetia.shared.Api
import ru.norbetia.shared.Dates
import ru.norbetia.shared.Prefs
import ru.norbetia.shared.arr
import ru.norbetia.shared.str

/** Вкладка «Разбор»: вечерний разбор дня из /v1/digest. */
@Composable
fun ReviewScreen(showToast: (String) -> Unit) {
    // Null means the load has not finished; it holds the parsed JSON object of the reply once it
    // has.
    var digest by remember { mutableStateOf<JsonObject?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Key of the load effect: each increment cancels any running load and starts a new one.
    var attempt by remember { mutableIntStateOf(0) }
    LaunchedEffect(attempt) {
        // Both flags are reset before the request, so a retry shows the loading card rather than
        // the old error.
        failed = false; digest = null
        // Any exception, whatever its cause, ends in the error card; there is no partial result.
        try { digest = Api.digest(Prefs.serverUrl, Prefs.token, Dates.todayIso()) } catch (e: Exception) { failed = true }
    }
    // A local copy of the delegated state, so that after the d == null branch the else branch can
    // use d as non-null.
    val d = digest
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(top = 18.dp, bottom = 12.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        Column {
            // A blank or missing title is turned into null by ifBlank, so the default heading is
            // used.
            Text(d?.str("title")?.ifBlank { null } ?: "Разбор дня", color = s.text, fontSize = 23.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = s.fontH, lineHeight = 28.sp)
            // The date falls back to today's ISO date when the reply has none, and either way is
            // formatted by Dates.dayStrIso.
            Text(Dates.dayStrIso(d?.str("date")?.ifBlank { null } ?: Dates.todayIso()), color = s.muted, fontSize = 13.sp, fontFamily = golos)
        }
        when {
            // failed is checked before the null case because a failed load also leaves digest
            // null.
            failed -> NetErrorCard("Разбор не загрузился — нет связи.") { attempt++ }
            d == null -> InfoCard("Собираю разбор…")
            else -> {
                // The summary paragraph is skipped when blank.
                if (d.str("summary").isNotBlank()) Text(d.str("summary"), color = s.text, fontSize = 14.5.sp, fontFamily = golos, lineHeight = 22.sp)
                // Цифры дня — плитки по три в ряд.
                d.arr("stats").chunked(3).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                        row.forEach { st ->
                            Column(
                                Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(s.surface)
                                    .border(1.dp, s.line, RoundedCornerShape(14.dp)).padding(horizontal = 12.dp, vertical = 11.dp),
                            ) {
                                Text(st.str("value"), color = s.accent, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = oswald)
                                Text(st.str("label"), color = s.muted, fontSize = 11.5.sp, fontFamily = golos, lineHeight = 15.sp)
                            }
                        }
                        // Pads a short last row with empty weighted boxes so its tiles keep a
                        // third of the width: seven stats give rows of 3, 3 and 1, and the last
                        // row gets two fillers.
                        repeat(3 - row.size) { Box(Modifier.weight(1f)) }
                    }
                }
                val moments = d.arr("moments")
                // The MOMENTS heading appears only when there is at least one moment.
                if (moments.isNotEmpty()) {
                    Overline("МОМЕНТЫ")
                    moments.forEach { m ->
                        // good — зелёная точка, miss — красная.
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // Only the tone "miss" picks the record colour; any other value, a
                            // missing tone included, gets the success colour.
                            Box(Modifier.padding(top = 6.dp).size(7.dp).clip(CircleShape)
                                .background(if (m.str("tone") == "miss") s.rec else s.success))
                            Text(m.str("time"), color = s.muted, fontSize = 12.5.sp, fontFamily = oswald)
                            Text(m.str("text"), color = s.text, fontSize = 13.5.sp, fontFamily = golos, lineHeight = 19.sp)
                        }
                    }
                }
                // The tomorrow card is drawn only when the tip is not blank.
                if (d.str("tip").isNotBlank()) Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(Brush.linearGradient(listOf(s.accentDim, s.surface)))
                        .border(1.dp, s.accentEdge, RoundedCornerShape(16.dp)).padding(horizontal = 15.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Overline("НА ЗАВТРА", color = s.accent)
                    Text(d.str("tip"), color = s.text, fontSize = 14.sp, fontFamily = golos, lineHeight = 21.sp)
                }
            }
        }
    }
}
