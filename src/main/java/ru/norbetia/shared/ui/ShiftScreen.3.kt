package ru.norbetia.shared.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.norbetia.shared.Dates
import ru.norbetia.shared.PlatformDeps
import ru.norbetia.shared.Prefs
import ru.norbetia.shared.c

@Composable
fun ShiftScreen(
    deps: PlatformDeps,
    showToast: (String) -> Unit,
    onShiftEnded: (elapsed: String, chunks: Int?) -> Unit,
    onGoToday: () -> Unit,
) {
    val running by deps.shift.running.collectAsState()
    val paused by deps.shift.paused.collectAsState()
    val breakOn by deps.shift.breakOn.collectAsState()
    val chunks by deps.shift.chunksDone.collectAsState()

    var elapsed by remember { mutableStateOf("0:00:00") }
    var pendingFiles by remember { mutableIntStateOf(0) }
    // Read from Prefs only once per composition lifetime; after that it changes only through the
    // toggle below.
    var allowMobile by remember { mutableStateOf(Prefs.allowMobile) }
    var micDenied by remember { mutableStateOf(false) }
    var bridge by remember { mutableStateOf<String?>(null) }

    // Таймер смены + обновление pending
    LaunchedEffect(running) {
        // The key is captured per launch: while running is true this loops until the effect is
        // cancelled by running changing; a launch that starts with running false skips straight to
        // the wrap-up below.
        while (running) {
            // Integer division drops the fraction, e.g. 3 725 400 ms gives 3725 s.
            val s = deps.shift.activeElapsedMs() / 1000
            elapsed = formatElapsed(s)
            pendingFiles = deps.shift.pendingChunks()
            delay(1000)
        }
        // После завершения: running=false. Обновляем pending и, если в
        // Prefs.pendingShiftWrap отмечена завершённая смена, сбрасываем
        // флаг и передаём её итог в onShiftEnded.
        pendingFiles = deps.shift.pendingChunks()
        // Also runs on first composition when no shift is running, so a stored wrap-up is
        // delivered as soon as the screen opens.
        if (Prefs.pendingShiftWrap) {
            val finalElapsed = Prefs.completedShiftElapsedMs
            val finalChunks = Prefs.completedShiftChunks
            // Values are read first, then the flag is cleared before the callback, so a later
            // relaunch of this effect cannot report the same shift twice.
            Prefs.pendingShiftWrap = false
            onShiftEnded(formatElapsed(finalElapsed / 1000), finalChunks)
        }
    }

    // ── Подхват бота ─────────────────────────
    // Строка бота запрашивается один раз при показе экрана; у дантиста бот
    // молчит. При ошибке строки нет.
    LaunchedEffect(Unit) {
        if (!s.dental) {
            // runCatching turns any exception into null, so bridge stays null on failure.
            bridge = runCatching { nextClientLine() }.getOrDefault(null)
        }
    }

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
            RecordingBody(
                paused = paused,
                breakOn = breakOn,
                elapsed = elapsed,
                chunks = chunks,
                pending = pendingFiles,
                bridge = bridge,
                showToast = showToast,
                deps = deps,
                onGoToday = onGoToday,
            )
        } else {
            IdleBody(
                pending = pendingFiles,
                bridge = bridge,
                onGoToday = onGoToday,
                onStart = remember(deps) {
                    {
                        // The shift starts only after permission is granted; a denial sets
                        // micDenied, which swaps in MicDeniedBody and hides the toggle.
                        deps.requestRecordPermissions { given ->
                            micDenied = if (given) {
                                // разрешение есть — запускаем смену
                                deps.shift.start(deps.getGps())
                                false
                            } else {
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
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(deps, showToast) {
                        {
                            // Flips the persisted value, not the local copy, then mirrors it into
                            // allowMobile so the switch redraws.
                            val next = !Prefs.allowMobile
                            Prefs.allowMobile = next
                            allowMobile = next
                            if (next) {
                                // sync may be null, in which case nothing is uploaded; an upload
                                // is only triggered when mobile data is switched on.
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
                Box(
                    modifier = Modifier
                        .width(46.dp)
                        .height(27.dp)
                        .clip(RoundedCornerShape(99.dp))
                        .background(if (allowMobile) s.accent else s.line)
                ) {
                    // 21 dp knob plus 3 dp padding on each side fills the 27 dp track height;
                    // across the 46 dp width it travels 19 dp between off and on.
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
