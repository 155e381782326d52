/*
 * Shared Compose pieces (a gradient button, overline text, brand dividers, outlined text-field
 * colours and a framed toast) that take their colours from S and their fonts from oswald and
 * golos. Each composable reads S into a local p and draws from it, holding no state of its own.
 * BrandDivider chooses between a flat hairline and BarberPoleDivider by p.dental and passes its
 * alpha on to BarberPoleDivider.
 */
package ru.norbetia.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws a fixed 58 dp tall button whose width comes from the caller's modifier. The gradient runs
 * from p.accentHi to p.accent.
 */
@Composable
fun GradientButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val p = S
    val shape = RoundedCornerShape(14.dp)
    // clip comes before background and clickable, so both the gradient and the click ripple stay
    // inside the 14 dp rounded corners.
    Box(
        modifier
            .height(58.dp)
            .clip(shape)
            .background(Brush.linearGradient(listOf(p.accentHi, p.accent)))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = p.onAccent,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = oswald,
            letterSpacing = 1.3.sp,
        )
    }
}

/** Маленький оверлайн. */
@Composable
fun Overline(text: String, color: Color = S.muted) {
    Text(
        text,
        color = color,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = golos,
        letterSpacing = 1.6.sp,
    )
}

/** Разделитель бренда: тонкая линия для темы dental, иначе полоса «барбер-пол». */
@Composable
fun BrandDivider(alpha: Float = 0.45f) {
    val p = S
    // The dental branch draws a 1 dp line in the text colour at 10% opacity.
    if (p.dental) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(p.text.copy(alpha = 0.10f)))
    } else {
        BarberPoleDivider(alpha)
    }
}

/** Полоса-разделитель из чередующихся цветных и прозрачных сегментов. */
@Composable
fun BarberPoleDivider(alpha: Float = 0.45f) {
    val p = S
    val accent = p.accent
    val rec = p.rec

    // alpha is applied to the whole row, so the coloured segments share the one opacity, 0.45 by
    // default.
    Row(
        Modifier
            .fillMaxWidth()
            .height(3.dp)
            .clip(RoundedCornerShape(2.dp))
            .alpha(alpha),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // 30 равных сегментов с циклом из 4: акцент → пусто → rec → пусто
        repeat(30) { i ->
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(
                        when (i % 4) {
                            // Of the 30 indices, 0, 4, … 28 take accent, which is 8 segments.
                            0 -> accent
                            // Indices 2, 6, … 26 take rec, which is 7 segments, and the other 15
                            // stay transparent. The row therefore ends with an accent segment at
                            // 28 and a gap at 29.
                            2 -> rec
                            else -> Color.Transparent
                        }
                    )
            )
        }
    }
}

/** Цвета поля ввода. */
@Composable
fun fieldColors(): TextFieldColors {
    // Text colour is the same focused or not, so focus shows only through the border (accentEdge
    // versus line) and the label (accent versus muted).
    val p = S
    val text = p.text
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = text,
        unfocusedTextColor = text,
        focusedContainerColor = p.surface,
        unfocusedContainerColor = p.surface,
        cursorColor = p.accent,
        focusedBorderColor = p.accentEdge,
        unfocusedBorderColor = p.line,
        focusedLabelColor = p.accent,
        unfocusedLabelColor = p.muted,
    )
}

/** Всплывающее сообщение в рамке. */
@Composable
fun AppToast(msg: String, modifier: Modifier = Modifier) {
    val p = S
    // Clip and border use the same 12 dp radius so the frame matches the fill. The padding comes
    // after the background, which therefore also covers the padded area around the message.
    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(p.surface2)
            .border(1.dp, p.accentEdge, RoundedCornerShape(12.dp))
            .padding(horizontal = 18.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(msg, color = p.text, fontSize = 13.5.sp, fontFamily = golos)
    }
}
