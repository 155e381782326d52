package ru.norbetia.shared.ui

import androidx.compose.animation.core.LinearEasing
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
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.norbetia.shared.c

/**
 * Timed completion overlay: steps through the wrap phases, then calls onDone. A tap skips it.
 */
@Composable
fun WrapOverlay(elapsed: String, chunks: Int, onDone: () -> Unit) {
    var phase by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so this runs once per entry and keeps the onDone from the first composition.
    // Phases last 950, 1000 and 1100 ms, so onDone fires about 3050 ms in. A tap does not cancel
    // this timer.
    LaunchedEffect(Unit) { delay(950); phase = 1; delay(1000); phase = 2; delay(1100); onDone() }
    val src = remember { MutableInteractionSource() }
    // clickable comes before padding, so the 28 dp margin also takes taps. The null indication
    // means the whole-screen tap shows no ripple.
    Column(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(s.bgHi, s.bg)))
            .clickable(interactionSource = src, indication = null, onClick = onDone).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(136.dp), contentAlignment = Alignment.Center) {
            // The transition lives inside this branch, so it leaves composition and stops spinning
            // when phase reaches 2.
            if (phase < 2) {
                val inf = rememberInfiniteTransition("spin")
                // Linear easing over 900 ms gives a constant speed, and 360° equals 0°, so each
                // repeat joins seamlessly.
                val ang by inf.animateFloat(0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "a")
                // The dot is pinned to the top of a box that rotates, so it orbits along the ring.
                Box(
                    Modifier.matchParentSize().rotate(ang).border(3.dp, s.accentDim, CircleShape),
                    contentAlignment = Alignment.TopCenter,
                ) { Box(Modifier.size(12.dp).clip(CircleShape).background(s.accent)) }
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
        // phase goes up to 2, so c.wrapSteps needs at least three (title, subtitle) pairs.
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
                Text(elapsed, color = s.text, fontSize = 13.sp, fontFamily = oswald)
            }
            Row(
                Modifier.clip(RoundedCornerShape(99.dp)).background(s.surface)
                    .border(1.dp, s.line, RoundedCornerShape(99.dp)).padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(s.success))
                Text("выгружено: $chunks", color = s.muted, fontSize = 13.sp, fontFamily = golos)
            }
        }
        Spacer(Modifier.height(30.dp))
        Box(Modifier.width(190.dp).height(4.dp).clip(RoundedCornerShape(99.dp)).background(s.line)) {
            // The fill follows phase: 0.14, 0.55 and 1.0 of the 190 dp track, e.g. phase 1 gives
            // about 104.5 dp. The array has exactly three entries, one per phase.
            val f = floatArrayOf(0.14f, 0.55f, 1.0f)[phase]
            Box(Modifier.fillMaxWidth(f).fillMaxHeight().clip(RoundedCornerShape(99.dp))
                .background(Brush.horizontalGradient(listOf(s.accentLo, s.accentHi))))
        }
        Spacer(Modifier.height(14.dp))
        Text("коснись, чтобы пропустить", color = s.muted.copy(alpha = 0.7f), fontSize = 11.sp, fontFamily = golos)
    }
}
