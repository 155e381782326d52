/*
 * Draws a logo mark on a Compose Canvas from coordinates on a 128-unit grid, with an optional
 * opacity pulse on its right dot, and a wordmark that sets that mark beside a text label in a row.
 * The mark's shape and left dot use the tint when one is given.
 */
package ru.norbetia.shared.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Знак «П» с двумя точками над ним, рисуется на Canvas. */
@Composable
fun PriemMark(
    size: Dp,
    modifier: Modifier = Modifier,
    /** Правая (REC) точка пульсирует по прозрачности. */
    recording: Boolean = false,
    tint: Color? = null,   // null ⇒ S.text; иначе — заданный цвет
) {
    // The transition runs whether or not recording is set, easing alpha from 1 to 0.35 over 1200
    // ms and back again.
    val pulse by rememberInfiniteTransition("priemRec").animateFloat(
        initialValue = 1f, targetValue = .35f,
        animationSpec = infiniteRepeatable(tween(1200), RepeatMode.Reverse), label = "a",
    )
    val recAlpha = if (recording) pulse else 1f
    val paper = tint ?: S.text
    val dot = S.rec
    Canvas(modifier.size(size)) {
        // Scales the 128-unit grid to the smaller side: a 64 px canvas gives u = 0.5, so each dot
        // has radius 5 px. On a non-square canvas the drawing keeps its proportions but sits at
        // the top-left.
        val u = this.size.minDimension / 128f
        // две точки над чашей: левая — цвета знака, правая — REC
        drawCircle(paper, radius = 10f * u, center = Offset(46f * u, 34f * u))
        // Only this dot takes recAlpha; all other shapes stay opaque.
        drawCircle(dot, radius = 10f * u, center = Offset(82f * u, 34f * u), alpha = recAlpha)
        // чаша «П»
        val p = Path().apply {
            // Outlines a 64×44 block with a 32-wide notch cut up from the bottom to y = 76,
            // leaving two legs 16 units wide.
            moveTo(32f * u, 60f * u); lineTo(96f * u, 60f * u); lineTo(96f * u, 104f * u)
            lineTo(80f * u, 104f * u); lineTo(80f * u, 76f * u); lineTo(48f * u, 76f * u)
            lineTo(48f * u, 104f * u); lineTo(32f * u, 104f * u); close()
        }
        drawPath(p, paper)
    }
}

/** Логотип: знак + надпись ПРИЁМ шрифтом Golos. */
@Composable
fun PriemWordmark(markSize: Dp = 20.dp, fontSize: Int = 14, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start) {
        // Drawn with the default tint and no pulse.
        PriemMark(markSize)
        Spacer(Modifier.width(8.dp))
        // Spacing grows with the font: size 14 gives 2.24 sp.
        Text("ПРИЁМ", color = S.text, fontSize = fontSize.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = Golos,
            letterSpacing = (fontSize * .16).sp)
    }
}
