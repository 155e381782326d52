package ru.norbetia.shared.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import ru.norbetia.shared.c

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
    // Either pause or break counts as mic off. This dims the timer to 0.35 alpha and passes false
    // to WaveForm.
    val micOff = paused || breakOn

    // Центр — фаза + таймер
    Column(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Анимированная пульсация «REC».
        val pulse = rememberInfiniteTransition(label = "pulse")
        // The transition is created on every composition, whatever the state. It swings the dot
        // alpha from 1 to 0.35 over 600 ms, then back (RepeatMode.Reverse), so one full pulse
        // takes 1.2 s. Only the REC dot reads it.
        val dotAlpha by pulse.animateFloat(
            initialValue = 1f, targetValue = 0.35f,
            animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "a",
        )
        // The pause pill is checked before the break pill, so when both paused and breakOn are
        // true, only the pause pill shows.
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
                // The pause amber is a fixed colour, not a theme token. Fill 0x1F is about 31/255
                // (12% alpha, the same as the REC pill's 0.12). Border 0x73 is about 115/255
                // (45%). The pause toggle below uses the same values.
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
                // Alpha is applied before clip and background, so the whole dot fades, not just
                // its edge.
                Box(Modifier.size(12.dp).alpha(dotAlpha).clip(CircleShape).background(s.rec))
                Text(c.recLabel, color = if (s.dental) s.text else s.rec,
                    fontFamily = if (s.dental) Golos else Oswald,
                    fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
                    letterSpacing = if (s.dental) 0.8.sp else 2.7.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(elapsed, color = s.text, fontFamily = if (s.dental) Golos else Oswald,
            fontWeight = if (s.dental) FontWeight.Normal else FontWeight.SemiBold,
            fontSize = 74.sp, modifier = Modifier.alpha(if (micOff) 0.35f else 1f))

        // Waveform
        WaveForm(!micOff)

        // Сегменты / очередь
        Row(horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.Top) {
            // Uploaded and queued counts are shown as given, with no formatting. Zero shows as
            // "0".
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(s.success))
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
            // The spacer sits inside the null check, so no 12 dp gap is left when there is no
            // bridge text.
            Spacer(Modifier.height(12.dp))
            BridgeChip(bridge, onGoToday)
        }
        Spacer(Modifier.height(16.dp))

        // Кнопки: перерыв и завершение смены.
        Row(
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the non-dental layout has a break button. In dental mode the row holds just the
            // end-shift circle.
            if (!s.dental) {
                // Тап переключает перерыв; второй тап — продолжить.
                Box(
                    Modifier.size(114.dp).clip(CircleShape)
                        .background(
                            if (breakOn) Brush.radialGradient(listOf(s.accentHi, s.accent))
                            else Brush.radialGradient(listOf(s.surface, s.surface))
                        )
                        .border(2.dp, s.accentEdge, CircleShape)
                        .clickable { breakToggleClick(breakOn, deps, showToast) },
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The icon and label show the action the tap will take. During a break
                        // they offer to resume.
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
            if (s.dental) {
                // Both end-shift variants call deps.shift.stop() on a single tap, with no
                // intermediate step.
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
        val rs = remember(paused, deps, showToast) {
            { pauseToggleClick(paused, deps, showToast) }
        }
        // The lambda captures the paused value at composition. Keying remember on paused makes a
        // new lambda when the state flips. Without that key, the click would keep passing the
        // first paused value to pauseToggleClick. Keying on deps and showToast has the same effect
        // if those change.
        Row(
            Modifier
                .clip(RoundedCornerShape(99.dp))
                .background(if (paused) Color(0x1FE2A84B) else Color.Transparent)
                .border(1.dp, if (paused) Color(0x73E2A84B) else s.line, RoundedCornerShape(99.dp))
                .clickable(onClick = rs)
                .padding(horizontal = 18.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.MicOff, null, Modifier.size(15.dp),
                tint = if (paused) Color(0xFFE2A84B) else s.muted)
            // The label swaps to "Возобновить запись" while paused, so the same pill serves as
            // both pause and resume.
            Text(
                if (paused) "Возобновить запись" else c.pauseClient,
                color = if (paused) Color(0xFFE2A84B) else s.muted,
                fontFamily = Golos,
                fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
            )
        }
    }
}
