/*
 * Builds the shift recording screen and the pieces it is made of, in Compose. ShiftScreen collects
 * four flows from deps.shift: running, paused, break and uploaded-chunk count. A one-second loop
 * formats the active elapsed time and refreshes the pending-upload count, and the screen picks one
 * of three bodies: MicDeniedBody, RecordingBody or IdleBody. Starting goes through the platform
 * permission request, while stop, pause and break call deps.shift directly; when running turns
 * false, a finished shift flagged in Prefs is handed once to onShiftEnded. The bridge chip text
 * comes from nextClientLine, and ShiftScreen itself does not use WrapOverlay or GrowthPushBanner.
 */
package ru.norbetia.shared.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.TrendingUp
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.norbetia.shared.Api
import ru.norbetia.shared.Dates
import ru.norbetia.shared.PlatformDeps
import ru.norbetia.shared.Prefs
import ru.norbetia.shared.arr
import ru.norbetia.shared.c
import ru.norbetia.shared.str

/**
 * Timed completion overlay: steps through the wrap phases, then calls onDone. A tap skips it.
 */
@Composable
fun WrapOverlay(elapsed: String, chunks: Int, onDone: () -> Unit) {
    // Phase indexes both c.wrapSteps and the progress fractions below, so it only takes the values
    // 0, 1 and 2, and c.wrapSteps must hold at least three pairs.
    var phase by remember { mutableIntStateOf(0) }
    // Keyed on Unit, the timeline runs once each time the overlay enters composition: phase 0 for
    // 950 ms, phase 1 for 1000 ms, phase 2 for 1100 ms, then onDone, about 3.05 s in all. Leaving
    // composition cancels the coroutine, so a removed overlay stops advancing.
    LaunchedEffect(Unit) { delay(950); phase = 1; delay(1000); phase = 2; delay(1100); onDone() }
    // A remembered interaction source paired with indication = null lets the whole overlay take
    // taps without drawing a ripple over the gradient.
    val src = remember { MutableInteractionSource() }
    // The click handler calls onDone directly, so a tap ends the overlay in whatever phase it is
    // in.
    Column(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(s.bgHi, s.bg)))
            .clickable(interactionSource = src, indication = null, onClick = onDone).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(136.dp), contentAlignment = Alignment.Center) {
            // Phases 0 and 1 show a spinning ring with a dot on its top edge; phase 2 swaps it for
            // a filled circle with a check mark.
            if (phase < 2) {
                val inf = rememberInfiniteTransition("spin")
                // One full turn every 900 ms with linear easing gives a steady spin; the
                // transition only exists while phase is below 2, so the spin stops once the check
                // appears.
                val ang by inf.animateFloat(0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "a")
                // Rotating the whole bordered box carries the TopCenter-aligned 12 dp dot around
                // the ring, which is what makes the spin visible on an otherwise uniform circle.
                Box(
                    Modifier.matchParentSize().rotate(ang).border(3.dp, s.accentDim, CircleShape),
                    contentAlignment = Alignment.TopCenter,
                ) { Box(Modifier.size(12.dp).clip(CircleShape).background(s.accent)) }
                // The Upload icon shows in phase 0 and the BarChart icon in phase 1.
                Icon(if (phase == 0) Icons.Outlined.Upload else Icons.Outlined.BarChart, null, Modifier.size(42.dp), tint = s.accent)
            } else {
                Box(
                    Modifier.matchParentSize().clip(CircleShape).background(Brush.radialGradient(listOf(s.accentHi, s.accent))),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Outlined.Check, null, Modifier.size(56.dp), tint = s.onAccent)
                }
            }
        }
        Spacer(Modifier.height(26.dp))
        // The first element of the pair is the headline and the second, below, is the caption;
        // both switch with phase.
        Text(c.wrapSteps[phase].first, color = s.text, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = s.fontH, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(c.wrapSteps[phase].second, color = s.muted, fontSize = 14.sp, fontFamily = golos, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                Modifier.clip(RoundedCornerShape(99.dp)).background(s.surface)
                    .border(1.dp, s.line, RoundedCornerShape(99.dp)).padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Schedule, null, Modifier.size(14.dp), tint = s.muted)
                // elapsed is shown exactly as passed; the overlay does no formatting of its own.
                Text(elapsed, color = s.text, fontSize = 13.sp, fontFamily = oswald)
            }
            Row(
                Modifier.clip(RoundedCornerShape(99.dp)).background(s.surface)
                    .border(1.dp, s.line, RoundedCornerShape(99.dp)).padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(s.success))
                // Shows the chunks argument as passed, next to a success-colored dot.
                Text("выгружено: $chunks", color = s.muted, fontSize = 13.sp, fontFamily = golos)
            }
        }
        Spacer(Modifier.height(30.dp))
        Box(Modifier.width(190.dp).height(4.dp).clip(RoundedCornerShape(99.dp)).background(s.line)) {
            // Fill fraction per phase: 0.14 of the 190 dp track is about 27 dp, 0.55 is about 105
            // dp, and 1.0 is the full track, so the bar reaches full width when the check appears.
            val f = floatArrayOf(0.14f, 0.55f, 1.0f)[phase]
            Box(Modifier.fillMaxWidth(f).fillMaxHeight().clip(RoundedCornerShape(99.dp))
                .background(Brush.horizontalGradient(listOf(s.accentLo, s.accentHi))))
        }
        Spacer(Modifier.height(14.dp))
        // Hint for the tap-to-skip handler wired on the outer column.
        Text("коснись, чтобы пропустить", color = s.muted.copy(alpha = 0.7f), fontSize = 11.sp, fontFamily = golos)
    }
}

// Tappable push-style card: gradient icon badge, a "NorbeTia / сейчас" header row,
// a title and a description line.
@Composable
fun GrowthPushBanner(modifier: Modifier = Modifier, onOpen: () -> Unit) {
  // The whole card is one clickable row, so a tap anywhere calls onOpen; every text inside is
  // fixed and none of it comes from parameters.
  Row(
    modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
      .background(s.surface2).border(1.dp, s.accentEdge, RoundedCornerShape(16.dp))
      .clickable(onClick = onOpen).padding(horizontal = 13.dp, vertical = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(11.dp),
    verticalAlignment = Alignment.Top,
  ) {
    Box(
      Modifier.size(34.dp).clip(RoundedCornerShape(10.dp))
        .background(Brush.radialGradient(listOf(s.accentHi, s.accent))),
      contentAlignment = Alignment.Center,
    ) {
      Icon(Icons.Outlined.TrendingUp, null, Modifier.size(17.dp), tint = s.onAccent)
    }
    Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
      // SpaceBetween puts the first label at the left edge and «сейчас» at the right edge of the
      // header line.
      Row(Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text("NorbeTia", color = s.muted, fontSize = 10.sp,
          fontWeight = FontWeight.Bold, fontFamily = Golos)
        Text("сейчас", color = s.muted, fontSize = 10.sp, fontFamily = Golos)
      }
      Text("Скиллы окупаются", color = s.text, fontSize = 13.sp,
        fontWeight = FontWeight.Bold, fontFamily = Golos)
      // A line height of 16 sp keeps the wrapped description compact at 11.5 sp text.
      Text("Допродажа теперь Lv.4 — и +6 записей за неделю. Глянь связку.",
        color = s.muted, fontSize = 11.5.sp, fontFamily = Golos, lineHeight = 16.sp)
    }
  }
}

/**
 * Screen state comes from two places: the deps.shift flows decide which body shows, and remembered
 * locals hold the formatted timer, pending count, mobile-upload switch, mic denial and bridge
 * line. Results leave through callbacks: showToast for feedback, onShiftEnded with the finished
 * shift's time text and chunk count, and onGoToday for the bridge chip.
 */
@Composable
fun ShiftScreen(
    deps: PlatformDeps,
    showToast: (String) -> Unit,
    onShiftEnded: (elapsed: String, chunks: Int) -> Unit,
    onGoToday: () -> Unit,
) {
    // collectAsState recomposes the screen whenever deps.shift emits, so a start or stop swaps the
    // body and relaunches the timer effect keyed on running.
    val running by deps.shift.running.collectAsState()
    val paused by deps.shift.paused.collectAsState()
    val breakOn by deps.shift.breakOn.collectAsState()
    val chunks by deps.shift.chunksDone.collectAsState()

    // The initial text equals formatElapsed(0), so the first frame matches what the loop would
    // print.
    var elapsed by remember { mutableStateOf("0:00:00") }
    // Only the timer effect writes this: every second while running, and once more when the shift
    // stops or the screen first appears.
    var pendingFiles by remember { mutableIntStateOf(0) }
    // Seeded from Prefs once; the switch handler writes both this value and Prefs.allowMobile, so
    // the switch redraws.
    var allowMobile by remember { mutableStateOf(Prefs.allowMobile) }
    // Written only from the permission callback in onStart. Once true, the body becomes
    // MicDeniedBody and the switch row is hidden, so the start button that wrote it is no longer
    // on screen.
    var micDenied by remember { mutableStateOf(false) }
    // Stays null when s.dental is set or when the lookup fails, and a null value hides the bridge
    // chip in both bodies.
    var bridge by remember { mutableStateOf<String?>(null) }

    // Таймер смены + обновление pending
    LaunchedEffect(running) {
        // running is read through its State on each check, and the effect is also keyed on it. A
        // stop either ends this loop at its next check or cancels the coroutine and relaunches the
        // effect with running false; either way, the code after the loop runs for the stopped
        // state.
        while (running) {
            // Integer division drops the milliseconds: 3 725 400 ms gives 3725 s, shown as
            // "1:02:05".
            val elapsedSec = deps.shift.activeElapsedMs() / 1000
            elapsed = formatElapsed(elapsedSec)
            pendingFiles = deps.shift.pendingChunks()
            // One-second tick; the time is recomputed from deps.shift on every pass, so a late
            // tick does not shift the total.
            delay(1000)
        }
        // После завершения: running=false. Обновляем pending и, если в
        // Prefs.pendingShiftWrap отмечена завершённая смена, сбрасываем
        // флаг и передаём её итог в onShiftEnded.
        pendingFiles = deps.shift.pendingChunks()
        // This also runs on first composition with no shift running, so a shift flagged as
        // finished earlier is reported as soon as the screen appears.
        if (Prefs.pendingShiftWrap) {
            val finalElapsed = Prefs.completedShiftElapsedMs
            val finalChunks = Prefs.completedShiftChunks
            // The flag is cleared before onShiftEnded is called, so if this tail runs twice, once
            // after the old loop and once in the relaunched effect, only the first run reports the
            // shift.
            Prefs.pendingShiftWrap = false
            // Example: completedShiftElapsedMs of 5 400 000 gives 5400 s and the text "1:30:00",
            // passed along with completedShiftChunks.
            onShiftEnded(formatElapsed(finalElapsed / 1000), finalChunks)
        }
    }

    // ── Подхват бота ─────────────────────────
    // Строка бота запрашивается один раз при показе экрана; у дантиста бот
    // молчит. При ошибке строки нет.
    LaunchedEffect(Unit) {
        if (!s.dental) {
            // runCatching turns any exception thrown by nextClientLine into null, so a request or
            // parsing failure just leaves the chip hidden.
            bridge = runCatching { nextClientLine() }.getOrNull()
        }
    }

    // The header, divider, chosen body and mobile-upload switch stack from top to bottom; each
    // body takes weight 1, so the switch row sits at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp)
            .padding(top = 18.dp, bottom = 12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = c.shiftTitle,
                color = s.text,
                fontSize = 23.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = s.fontH,
            )
            Text(
                text = Dates.todayStr(),
                color = s.muted,
                fontSize = 13.sp,
                fontFamily = golos,
            )
        }
        Spacer(Modifier.height(10.dp))
        // Разделитель под заголовком: у дантиста — тонкая линия цвета текста,
        // иначе — BarberPoleDivider.
        if (s.dental) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(s.text.copy(alpha = 0.1f))
            )
        } else {
            BarberPoleDivider()
        }

        // Тело экрана: MicDeniedBody при отказе в микрофоне, RecordingBody
        // для работающей смены, иначе IdleBody.
        if (micDenied) {
            MicDeniedBody(deps = deps)
        } else if (running) {
            // The body receives plain values rather than flows, so it redraws whenever ShiftScreen
            // recomposes with new shift state.
            RecordingBody(
                paused = paused,
                breakOn = breakOn,
                elapsed = elapsed,
                chunks = chunks,
                pendingFiles = pendingFiles,
                bridge = bridge,
                showToast = showToast,
                deps = deps,
                onGoToday = onGoToday,
            )
        } else {
            // onStart is remembered with deps as its key, so IdleBody gets the same lambda across
            // recompositions and a new one only when deps changes.
            IdleBody(
                pendingFiles = pendingFiles,
                bridge = bridge,
                onGoToday = onGoToday,
                onStart = remember(deps) {
                    {
                        // The result arrives later through the callback; assigning micDenied there
                        // writes to the remembered state object rather than a captured copy, so
                        // the screen reacts.
                        deps.requestRecordPermissions { given ->
                            micDenied = if (given) {
                                // разрешение есть — запускаем смену
                                deps.shift.start()
                                // The shift is started before micDenied is cleared; the body then
                                // switches to RecordingBody once deps.shift.running emits true.
                                false
                            } else {
                                // A refusal leaves the shift stopped and switches the body to
                                // MicDeniedBody.
                                true
                            }
                        }
                    }
                },
            )
        }

        // Тумблер «Выгружать через мобильный интернет» — состояние хранится
        // в Prefs.allowMobile.
        if (!micDenied) {
            // The click lambda is remembered with deps and showToast as keys, so it always calls
            // the current ones.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(deps, showToast) {
                        {
                            // The next value is computed from Prefs.allowMobile, not from the
                            // local allowMobile, so Prefs decides the new state and the local copy
                            // only mirrors it for drawing.
                            val next = !Prefs.allowMobile
                            Prefs.allowMobile = next
                            allowMobile = next
                            // Only switching on calls deps.sync?.triggerUpload(); when sync is
                            // null no upload is requested, but the toast is still shown.
                            if (next) {
                                deps.sync?.triggerUpload()
                                showToast(c.toastAllowMobileOn)
                            } else {
                                showToast(c.toastAllowMobileOff)
                            }
                        }
                    })
                    .padding(top = 12.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Выгружать через мобильный интернет",
                    color = s.muted,
                    fontSize = 13.sp,
                    fontFamily = golos,
                )
                // The track is 46 × 27 dp and the 21 dp knob has 3 dp padding on every side; 21 +
                // 3 + 3 = 27, so the knob fills the track's height and moves between start and end
                // alignment.
                Box(
                    modifier = Modifier
                        .width(46.dp)
                        .height(27.dp)
                        .clip(RoundedCornerShape(99.dp))
                        .background(if (allowMobile) s.accent else s.line)
                ) {
                    Box(
                        modifier = Modifier
                            .padding(3.dp)
                            .size(21.dp)
                            .clip(CircleShape)
                            .background(Color.White)
                            .align(
                                if (allowMobile) Alignment.CenterEnd
                                else Alignment.CenterStart
                            )
                    )
                }
            }
        }
    }
}

// Result of the microphone permission request: start the shift only when granted.
private fun onMicPermissionResult(deps: PlatformDeps, micDeniedState: MutableState<Boolean>, granted: Boolean) {
    // Delegating a local var to the passed MutableState makes the assignments below write through
    // to the caller's state.
    var micDenied by micDeniedState
    // Granted clears the flag and starts the shift; denied only sets the flag.
    if (granted) {
        micDenied = false
        deps.shift.start()
    } else micDenied = true
}

/**
 * Flips the passed state, mirrors it into Prefs.allowMobile, requests an upload through deps.sync
 * when it is present, and picks the toast text from the new value.
 */
private fun onToggleMobile(deps: PlatformDeps, showToast: (String) -> Unit, allowMobileState: MutableState<Boolean>) {
    var allowMobile by allowMobileState
    allowMobile = !allowMobile
    Prefs.allowMobile = allowMobile
    deps.sync?.triggerUpload()
    showToast(if (allowMobile) "Окей, выгружаем через мобильный" else "Выгрузка только по Wi-Fi")
}

/**
 * Hours are neither padded nor wrapped at 24, while minutes and seconds are zero-padded to two
 * digits: 65 s gives "0:01:05" and 90 000 s gives "25:00:00".
 */
private fun formatElapsed(totalSec: Long): String {
    val h = totalSec / 3600; val m = (totalSec % 3600) / 60; val s = totalSec % 60
    return "$h:${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
}

/**
 * Turns an "H:MM" string into minutes since midnight, or null. Only the first two colon-separated
 * parts are read, so "09:30:00" gives 570 and "9:5" gives 545. "24:00" and "10:60" give null for
 * being out of range, and "930" gives null for having no colon.
 */
private fun parseTimeMinutes(t: String): Int? {
    val p = t.split(":"); if (p.size < 2) return null
    // The elvis returns make any non-numeric hour or minute part end the function with null.
    val h = p[0].trim().toIntOrNull() ?: return null; val mi = p[1].trim().toIntOrNull() ?: return null
    return if (h in 0..23 && mi in 0..59) h * 60 + mi else null
}

// Line for the first upcoming client of today, prefixed with how soon the visit is.
private suspend fun nextClientLine(): String? {
    // Reads the connection values from Prefs; a blank server or token returns null before any
    // request is made.
    val server = Prefs.serverUrl; val token = Prefs.token
    if (server.isBlank() || token.isBlank()) return null
    // Prefs.demoMode is passed through to Api.today, and nowMin is taken after the request
    // returns.
    val d = Api.today(server, token, Prefs.demoMode)
    val nowMin = Dates.nowMinutesOfDay()
    // Takes the first entry in list order whose kind is not "past" and whose name is non-blank;
    // nothing here sorts by time, so which client is chosen depends on the order of the clients
    // array.
    return d.arr("clients")
        .firstOrNull { it.str("kind") != "past" && it.str("name").isNotBlank() }
        ?.let {
            var line = it.str("name")
            // The service is appended after a middle dot only when it is non-blank.
            if (it.str("service").isNotBlank()) line += " · ${it.str("service")}"
            val ts = it.str("time"); val m = parseTimeMinutes(ts)
            // When the time doesn't parse, the line keeps no prefix.
            if (m != null) {
                val diff = m - nowMin
                // With nowMin 600 (10:00): "09:45" gives 585, at or before now, so the line reads
                // "сейчас — …". "11:15" gives 675, diff 75, so "через 75 мин — …". "12:00" gives
                // diff 120, over 90, so "в 12:00 — …", which uses the original string.
                line = when { m <= nowMin -> "сейчас — $line"; diff <= 90 -> "через $diff мин — $line"; else -> "в $ts — $line" }
            }
            line
        }
}

/**
 * Pill-shaped chip that calls onGoToday on tap; IdleBody and RecordingBody both show it when a
 * bridge line exists.
 */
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
        // The label is shown as passed; nextClientLine is what builds it.
        Text(label, color = s.text, fontSize = 12.5.sp, fontFamily = golos)
        Icon(Icons.Outlined.ChevronRight, null, tint = s.muted, modifier = Modifier.size(14.dp))
    }
}

// Idle state: a column with one big round start button in the middle, followed by
// the pending-uploads note, the upload auth warning and the bridge chip.
@Composable
private fun ColumnScope.IdleBody(pendingFiles: Int, bridge: String?, onGoToday: () -> Unit, onStart: () -> Unit) {
    // The block (weight 1) fills the free space and centers its content vertically.
    Column(
        Modifier.weight(1f).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A big, centered circular «Начать смену» that slowly "breathes" in scale.
        // The dental theme gets a flat accent circle; every other theme gets a
        // gradient circle with an edge ring and a play icon.
        val breathe = rememberInfiniteTransition(label = "breathe")
        // Scale swings from 1 to 1.025 over 1600 ms and back, a 2.5% pulse: the 224 dp button
        // grows to about 229.6 dp at its widest.
        val scale by breathe.animateFloat(
            initialValue = 1f, targetValue = 1.025f,
            animationSpec = infiniteRepeatable(tween(1600), RepeatMode.Reverse), label = "s",
        )
        // Both variants call the same onStart and differ only in size and decoration: 200 dp flat
        // with an optional subtitle, or 224 dp gradient with a 7 dp ring and a play icon.
        if (s.dental) {
            Box(
                Modifier.size(200.dp).scale(scale).clip(CircleShape)
                    .background(s.accent).clickable(onClick = onStart),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        c.startShift, color = s.onAccent, fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold, fontFamily = golos, textAlign = TextAlign.Center,
                    )
                    // When c.startShiftSub is blank, the subtitle Text is left out entirely, so no
                    // empty gap is reserved.
                    if (c.startShiftSub.isNotBlank()) {
                        Text(
                            c.startShiftSub, color = s.onAccent.copy(alpha = 0.65f),
                            fontSize = 12.5.sp, fontFamily = golos, textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        } else {
            Box(
                Modifier.size(224.dp).scale(scale).clip(CircleShape)
                    .background(
                        Brush.radialGradient(listOf(s.accentHi, s.accent, s.accentLo)),
                    )
                    .border(7.dp, s.accentEdge, CircleShape)
                    .clickable(onClick = onStart),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = Icons.Filled.PlayArrow, contentDescription = null,
                        modifier = Modifier.size(36.dp), tint = s.onAccent,
                    )
                    Text(
                        c.startShift, color = s.onAccent, fontSize = 22.sp,
                        fontWeight = FontWeight.Bold, fontFamily = oswald,
                        letterSpacing = 2.6.sp, textAlign = TextAlign.Center, lineHeight = 28.sp,
                    )
                }
            }
        }
        // Subtle pending-upload note, if there's anything queued.
        if (pendingFiles > 0) {
            // Shown only for a positive count; pendingFiles comes from deps.shift.pendingChunks()
            // through ShiftScreen's timer effect.
            Row(
                Modifier.clip(RoundedCornerShape(99.dp)).background(s.surface)
                    .border(1.dp, s.line, RoundedCornerShape(99.dp)).padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Download, contentDescription = null, modifier = Modifier.size(15.dp), tint = s.muted)
                Text("ждут выгрузки: $pendingFiles", color = s.muted, fontSize = 13.5.sp, fontFamily = golos)
            }
        }
        // Prefs.uploadAuthError is read directly during composition rather than passed in as a
        // parameter.
        if (Prefs.uploadAuthError) {
            Text(
                "Сервер не принимает записи этим кодом. Выйди в профиле и введи код мастера — записи на телефоне сохранены и выгрузятся после входа.",
                Modifier.padding(horizontal = 24.dp), color = s.accent,
                fontSize = 13.sp, fontFamily = golos, textAlign = TextAlign.Center,
            )
        }
        // Bridge chip, shown only when there is a bridge message.
        bridge?.let { BridgeChip(it, onGoToday) }
    }
}

// Recording body: status pill, elapsed time, wave, counters and controls.
@Composable
private fun ColumnScope.RecordingBody(
    paused: Boolean,
    breakOn: Boolean,
    elapsed: String,
    chunks: Int,
    pendingFiles: Int,
    bridge: String?,
    showToast: (String) -> Unit,
    deps: PlatformDeps,
    onGoToday: () -> Unit = {},
) {
    // Pause and break both count as microphone off: either one dims the timer to 35% and holds the
    // waveform bars at a quarter height.
    val micOff = paused || breakOn

    // Центр — фаза + таймер
    Column(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Анимированная пульсация «REC».
        val pulse = rememberInfiniteTransition(label = "pulse")
        // Alpha runs from 1 down to 0.35 in 600 ms and back; only the dot in the recording pill
        // uses it.
        val dotAlpha by pulse.animateFloat(
            initialValue = 1f, targetValue = 0.35f,
            animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "a",
        )
        // Paused is checked first, so with both paused and breakOn set, the paused pill is the one
        // shown.
        if (paused) {
            // Запись на паузе.
            Row(
                Modifier.clip(RoundedCornerShape(99.dp))
                    .background(Color(0x1FE2A84B))
                    .border(1.dp, Color(0x73E2A84B), RoundedCornerShape(99.dp))
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.MicOff, null, Modifier.size(15.dp), tint = Color(0xFFE2A84B))
                Text(c.pausedTitle, color = Color(0xFFE2A84B),
                    fontFamily = if (s.dental) Golos else Oswald,
                    fontWeight = FontWeight.SemiBold, fontSize = 13.sp, letterSpacing = 1.8.sp)
            }
        } else if (breakOn) {
            // ПЕРЕРЫВ.
            Row(
                Modifier.clip(RoundedCornerShape(99.dp))
                    .background(s.accentDim).border(1.dp, s.accentEdge, RoundedCornerShape(99.dp))
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Pause, null, Modifier.size(15.dp), tint = s.accent)
                Text("ПЕРЕРЫВ", color = s.accent, fontFamily = Oswald,
                    fontWeight = FontWeight.SemiBold, fontSize = 15.sp, letterSpacing = 2.4.sp)
            }
        } else {
            // РЕК — запись идёт.
            Row(
                Modifier.clip(RoundedCornerShape(99.dp))
                    .background(s.rec.copy(alpha = 0.12f))
                    .border(1.dp, s.rec.copy(alpha = 0.4f), RoundedCornerShape(99.dp))
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(12.dp).alpha(dotAlpha).clip(CircleShape).background(s.rec))
                Text(c.recLabel, color = if (s.dental) s.text else s.rec,
                    fontFamily = if (s.dental) Golos else Oswald,
                    fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
                    letterSpacing = if (s.dental) 0.8.sp else 2.7.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        // The 74 sp timer uses the text passed in from ShiftScreen, which updates once per second.
        Text(elapsed, color = s.text, fontFamily = if (s.dental) Golos else Oswald,
            fontWeight = if (s.dental) FontWeight.Normal else FontWeight.SemiBold,
            fontSize = 74.sp, modifier = Modifier.alpha(if (micOff) 0.35f else 1f))

        // Waveform
        WaveForm(!micOff)

        // Сегменты / очередь
        Row(horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.Top) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(s.success))
                // The uploaded count follows deps.shift.chunksDone directly, while the queued
                // count follows the one-second pendingChunks refresh, so the two can change at
                // different moments.
                Text("выгружено: $chunks", color = s.muted, fontSize = 13.sp, fontFamily = Golos)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(s.muted))
                Text("в очереди: $pendingFiles", color = s.muted, fontSize = 13.sp, fontFamily = Golos)
            }
        }
        // Плашка-переход на экран «Сегодня».
        if (bridge != null) {
            // The spacer sits inside the condition, so no gap is left when there is no bridge
            // line.
            Spacer(Modifier.height(12.dp))
            BridgeChip(bridge, onGoToday)
        }
        Spacer(Modifier.height(16.dp))

        // Кнопки: перерыв и завершение смены.
        Row(
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With s.dental set, this row holds only the end-shift button.
            if (!s.dental) {
                // Тап переключает перерыв; второй тап — продолжить.
                Box(
                    Modifier.size(114.dp).clip(CircleShape)
                        .background(
                            if (breakOn) Brush.radialGradient(listOf(s.accentHi, s.accent))
                            else Brush.radialGradient(listOf(s.surface, s.surface))
                        )
                        .border(2.dp, s.accentEdge, CircleShape)
                        .clickable { recordingBodyBreakToggle(breakOn, deps, showToast) },
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The button offers the opposite action: a pause icon and "ПЕРЕРЫВ" while
                        // working, a play icon and "ПРОДОЛЖИТЬ" during a break, after uppercase().
                        Icon(if (breakOn) Icons.Filled.PlayArrow else Icons.Filled.Pause, null,
                            Modifier.size(24.dp), tint = if (breakOn) s.onAccent else s.accent)
                        Text(
                            (if (breakOn) "Продолжить" else "Перерыв").uppercase(),
                            color = if (breakOn) s.onAccent else s.accent,
                            fontFamily = Oswald, fontWeight = FontWeight.Bold,
                            fontSize = 11.5.sp, letterSpacing = 0.9.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            // Both variants call deps.shift.stop() directly with no confirmation; the wrap-up then
            // happens in ShiftScreen's timer effect once running turns false.
            if (s.dental) {
                Box(
                    Modifier.size(152.dp).clip(CircleShape).background(s.text)
                        .clickable { deps.shift.stop() },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(c.endShift, color = s.bg, fontFamily = Golos,
                        fontWeight = FontWeight.SemiBold, fontSize = 16.sp,
                        textAlign = TextAlign.Center, lineHeight = 22.sp)
                }
            } else {
                // Центральная кнопка «Завершить смену» — красный круг.
                Box(
                    Modifier.size(152.dp).clip(CircleShape)
                        .background(Brush.radialGradient(listOf(Color(0xFFF05545), s.rec)))
                        .clickable { deps.shift.stop() },
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(Icons.Filled.Stop, null, Modifier.size(26.dp), tint = Color.White)
                        Text(c.endShift, color = Color.White, fontFamily = Oswald,
                            fontWeight = FontWeight.Bold, fontSize = 15.sp, letterSpacing = 1.5.sp,
                            textAlign = TextAlign.Center, lineHeight = 20.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(18.dp))

        // Пауза записи: повторный тап возобновляет.
        val onPauseToggle = remember(paused, deps, showToast) {
            { recordingBodyPauseToggle(paused, deps, showToast) }
        }
        // The lambda captures the paused value at composition. Keying remember on paused makes a
        // new lambda when the state flips. Without that key, the click would keep passing the
        // first paused value to recordingBodyPauseToggle. Keying on deps and showToast has the same effect
        // if those change.
        Row(
            Modifier
                .clip(RoundedCornerShape(99.dp))
                .background(if (paused) Color(0x1FE2A84B) else Color.Transparent)
                .border(1.dp, if (paused) Color(0x73E2A84B) else s.line, RoundedCornerShape(99.dp))
                .clickable(onClick = onPauseToggle)
                .padding(horizontal = 18.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon, colors and text follow paused: c.pauseClient while recording, "Возобновить
            // запись" while paused.
            Icon(Icons.Outlined.MicOff, null, Modifier.size(15.dp),
                tint = if (paused) Color(0xFFE2A84B) else s.muted)
            Text(
                if (paused) "Возобновить запись" else c.pauseClient,
                color = if (paused) Color(0xFFE2A84B) else s.muted,
                fontFamily = Golos,
                fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
            )
        }
    }
}

private fun recordingBodyDotAlpha(dotAlpha: State<Float>): Float = dotAlpha.value

/**
 * The breakOn value passed in decides both the call and the toast: true ends the break with the
 * "Пишем!" toast, false starts one with the "Перерыв" toast. The click lambda at the call site is
 * rebuilt on each recomposition, so it passes the current value.
 */
private fun recordingBodyBreakToggle(breakOn: Boolean, deps: PlatformDeps, showToast: (String) -> Unit) {
    val shift = deps.shift
    if (breakOn) shift.endBreak() else shift.beginBreak()
    showToast(if (breakOn) "Пишем! Встреть клиента — поздоровайся." else "Перерыв. Таймер на паузе.")
}

/**
 * Same pattern for pause: paused true resumes with "Пишем дальше", false pauses and shows
 * c.toastPaused.
 */
private fun recordingBodyPauseToggle(paused: Boolean, deps: PlatformDeps, showToast: (String) -> Unit) {
    val shift = deps.shift
    if (paused) shift.resume() else shift.pause()
    showToast(if (paused) "Пишем дальше" else c.toastPaused)
}

/**
 * Draws 21 bars whose heights scale on separate infinite animations; nothing in it reads audio
 * levels.
 */
@Composable
private fun WaveForm(active: Boolean) {
    // Fixed base heights in dp; the list is remembered and never changes, so the loop makes the
    // same animateFloat calls in the same order on every recomposition.
    val heights = remember { listOf(8, 14, 22, 12, 26, 18, 9, 24, 15, 28, 11, 20, 16, 25, 10, 22, 13, 27, 17, 12, 21) }
    val tr = rememberInfiniteTransition(label = "wave")
    Row(Modifier.height(30.dp).padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Bottom) {
        heights.forEachIndexed { i, h ->
            val dur = 500 + (i * 137) % 400
            // Start delays are (i*53) % 300: i=1 gives 53 ms, i=5 gives 265 ms, and i=6 wraps to
            // 18 ms. Each bar scales from 0.25 to 1 and back.
            val sc by tr.animateFloat(0.25f, 1f, infiniteRepeatable(tween(dur, easing = LinearEasing,
                delayMillis = (i * 53) % 300), RepeatMode.Reverse), label = "w$i")
            // When inactive, the scale is pinned at 0.25 while the animations keep running, so
            // resuming picks up mid-cycle. The scale is applied around the bar's center.
            Box(Modifier.width(4.dp).height(h.dp).scale(1f, if (active) sc else 0.25f)
                .clip(RoundedCornerShape(2.dp))
                .background(s.rec.copy(alpha = 0.5f + (i % 5) * 0.10f)))
        }
    }
}

// Body shown when microphone access is denied: a circled mic-off icon, two captions
// and a button that opens the app settings.
@Composable
private fun ColumnScope.MicDeniedBody(deps: PlatformDeps) {
    // weight(1f) needs the ColumnScope receiver; it fills the space below the header, and
    // ShiftScreen hides the switch row while this body shows.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(CircleShape)
                .background(S.rec.copy(alpha = 0.10f))
                .border(1.dp, S.rec.copy(alpha = 0.35f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Outlined.MicOff,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = S.rec
            )
        }
        Text(
            "\u041d\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d\u0443",
            color = S.text,
            fontFamily = S.fontH,
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            "Без микрофона смена не запишется — и разбора вечером не будет. " +
                "Это одна кнопка в настройках.",
            color = S.muted,
            fontFamily = golos,
            fontSize = 14.5.sp,
            textAlign = TextAlign.Center,
            lineHeight = 23.sp
        )
        // The one action here is deps.openAppSettings().
        GradientButton("ОТКРЫТЬ НАСТРОЙКИ", onClick = { deps.openAppSettings() })
    }
}
