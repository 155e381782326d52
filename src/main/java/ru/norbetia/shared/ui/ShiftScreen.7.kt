package ru.norbetia.shared.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import ru.norbetia.shared.PlatformDeps
import ru.norbetia.shared.c

private fun recordingBodyDotAlpha(dotAlpha: State<Float>): Float = dotAlpha.value

private fun recordingBodyBreakToggle(breakOn: Boolean, deps: PlatformDeps, showToast: (String) -> Unit) {
    val shift = deps.shift
    // breakOn is the state before the tap: a running break is ended, otherwise one begins. The
    // toast describes the new state.
    if (breakOn) shift.endBreak() else shift.beginBreak()
    showToast(if (breakOn) "Пишем! Встреть клиента — поздоровайся." else "Перерыв. Таймер на паузе.")
}

private fun recordingBodyPauseToggle(paused: Boolean, deps: PlatformDeps, showToast: (String) -> Unit) {
    val shift = deps.shift
    // paused is the state before the tap: a paused shift resumes, otherwise it pauses.
    if (paused) shift.resume() else shift.pause()
    showToast(if (paused) "Пишем дальше" else c.toastPaused)
}

@Composable
private fun WaveForm(active: Boolean) {
    val heights = remember { listOf(8, 14, 22, 12, 26, 18, 9, 24, 15, 28, 11, 20, 16, 25, 10, 22, 13, 27, 17, 12, 21) }
    val tr = rememberInfiniteTransition(label = "wave")
    Row(Modifier.height(30.dp).padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Bottom) {
        heights.forEachIndexed { i, h ->
            val dur = 500 + (i * 137) % 400
            // Each bar gets its own period, 500..899 ms, and start delay, 0..299 ms, so the bars
            // do not move in step. For example, i = 3 gives 511 ms and 159 ms.
            val sc by tr.animateFloat(0.25f, 1f, infiniteRepeatable(tween(dur, easing = LinearEasing,
                delayMillis = (i * 53) % 300), RepeatMode.Reverse), label = "w$i")
            // While inactive, bars stay at the animation's 0.25 floor. Alpha cycles 0.5..0.9 over
            // every five bars.
            Box(Modifier.width(4.dp).height(h.dp).scale(1f, if (active) sc else 0.25f)
                .clip(RoundedCornerShape(2.dp))
                .background(s.rec.copy(alpha = 0.5f + (i % 5) * 0.10f)))
        }
    }
}
