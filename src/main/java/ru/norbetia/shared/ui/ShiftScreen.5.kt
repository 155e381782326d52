package ru.norbetia.shared.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.norbetia.shared.Prefs
import ru.norbetia.shared.c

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
        // Scale runs 1 to 1.025 over 1600 ms and back, so one full breath takes 3.2 s. On the 224
        // dp circle the peak growth is about 5.6 dp. Scale only changes drawing, not layout, so
        // neighbours never shift while it pulses.
        val scale by breathe.animateFloat(
            initialValue = 1f, targetValue = 1.025f,
            animationSpec = infiniteRepeatable(tween(1600), RepeatMode.Reverse), label = "s",
        )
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
                    // The subtitle is skipped when blank, so the 6 dp gap does not push the title
                    // up with an empty line under it.
                    if (c.startShiftSub.isNotBlank()) {
                        Text(
                            c.startShiftSub, color = s.onAccent.copy(alpha = 0.65f),
                            fontSize = 12.5.sp, fontFamily = golos, textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        } else {
            // The 7 dp border is drawn inside the 224 dp bounds, leaving about 210 dp of visible
            // gradient.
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
                    // The icon has no description because the text beside it already labels the
                    // button.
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
            // A 99 dp radius is larger than half of any row height this content gives, so both
            // ends come out fully round.
            Row(
                Modifier.clip(RoundedCornerShape(99.dp)).background(s.surface)
                    .border(1.dp, s.line, RoundedCornerShape(99.dp)).padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative, since the count text carries the meaning.
                Icon(Icons.Outlined.Download, contentDescription = null, modifier = Modifier.size(15.dp), tint = s.muted)
                // The count here is always at least 1, guarded by the check above.
                Text("ждут выгрузки: $pendingFiles", color = s.muted, fontSize = 13.5.sp, fontFamily = golos)
            }
        }
        // This reads Prefs directly rather than a parameter. It shows whether or not anything is
        // pending, so the note can appear with an empty queue.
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
