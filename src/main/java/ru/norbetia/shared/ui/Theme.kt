/*
 * Defines the app's color skins and the one skin that is current. Each Skin is built positionally
 * from an id, a display name, three flags and seventeen colors. The selector list and the id
 * lookup are separate lists, so a skin can be found by id without being offered for selection.
 * applySkin writes into a Compose snapshot state, so composables that read S during composition
 * recompose after a switch. The dashed-border modifier and the font accessors are styling helpers
 * that callers combine with the current skin.
 */
package ru.norbetia.shared.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Пунктирная рамка карточки. Тон задаёт вызывающий. */
val DashedCardShape: RoundedCornerShape = RoundedCornerShape(16.dp)
/**
 * Draws only behind the content and follows the full layout size; all dp values are turned into
 * pixels at draw time, so the pattern scales with density, e.g. the defaults give 6dp dashes with
 * 5dp gaps.
 */
fun Modifier.dashedBorder(color: Color, cornerRadius: Dp, strokeWidth: Dp = 1.5.dp, dash: Dp = 6.dp, gap: Dp = 5.dp): Modifier = this.drawBehind {
    val stroke = Stroke(width = strokeWidth.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash.toPx(), gap.toPx())))
    val r = cornerRadius.toPx()
    drawRoundRect(color = color, cornerRadius = CornerRadius(r, r), style = stroke)
}

// ── Шрифты ──
val Oswald: FontFamily @Composable get() = oswaldFamily()
/**
 * Like Oswald, these getters are composable, so they can be read only during composition, and each
 * read calls its family function again.
 */
val Golos: FontFamily @Composable get() = golosFamily()
val Playfair: FontFamily @Composable get() = playfairFamily()
val PlayfairHeading: FontFamily @Composable get() = playfairHeadingFamily()

/** Заголовочный шрифт скина: Playfair для бьюти и ПРИЁМ, иначе Oswald. */
val Skin.fontH: FontFamily @Composable get() = if (beauty || dental) PlayfairHeading else Oswald

/**
 * Used as the initial current skin and as the fallback for unknown ids.
 */
val BarberSkin = Skin(
    "barber", "Барбер", true, beauty = false, dental = false,
    Color(0xFF14161A), Color(0xFF191C21), Color(0xFF1C1F24), Color(0xFF23262C), Color(0xFF2A2E36),
    Color(0xFF3A3F48), Color(0xFFEDEAE3), Color(0xFF8A8F98), Color(0xFFB08D57), Color(0xFFC9A76E),
    Color(0xFF8F7146), Color(0xFF14161A), Color(0x21B08D57), Color(0x6BB08D57), Color(0x52B08D57),
    Color(0xFFE53935), Color(0xFF79A87C),
)

val BarberLightSkin = Skin(
    "barberLight", "Барбер светлый", false, beauty = false, dental = false,
    Color(0xFFEFEDE8), Color(0xFFF5F3EF), Color(0xFFFFFFFF), Color(0xFFF7F5F0), Color(0xFFDDD9D0),
    Color(0xFFC6C1B6), Color(0xFF23252A), Color(0xFF7E828A), Color(0xFF9A7B45), Color(0xFFB08D57),
    Color(0xFF7E6538), Color(0xFFFFFDF7), Color(0x1F9A7B45), Color(0x6B9A7B45), Color(0x389A7B45),
    Color(0xFFD93B32), Color(0xFF5F8F63),
)

val BeautyDarkSkin = Skin(
    "beautyDark", "Beauty тёмный", true, beauty = true, dental = false,
    Color(0xFF1A1418), Color(0xFF201820), Color(0xFF241B22), Color(0xFF2B2129), Color(0xFF372B34),
    Color(0xFF473844), Color(0xFFF3E9EC), Color(0xFFA08F98), Color(0xFFD4A0A6), Color(0xFFE7BDBD),
    Color(0xFFA97A82), Color(0xFF251218), Color(0x21D4A0A6), Color(0x6BD4A0A6), Color(0x4DD4A0A6),
    Color(0xFFE53935), Color(0xFF8FB08A),
)

val BeautyLightSkin = Skin(
    "beautyLight", "Beauty светлый", false, beauty = true, dental = false,
    Color(0xFFF6F1EB), Color(0xFFFBF8F3), Color(0xFFFFFFFF), Color(0xFFFBF5EF), Color(0xFFE7DCD2),
    Color(0xFFD6C8BB), Color(0xFF2C2420), Color(0xFF95867B), Color(0xFFB4766B), Color(0xFFCA8F80),
    Color(0xFF9A6055), Color(0xFFFFF8F4), Color(0x1CB4766B), Color(0x66B4766B), Color(0x47B4766B),
    Color(0xFFD93B32), Color(0xFF6E9A70),
)

/**
 * Its id is "dental" and dental is true, so fontH selects PlayfairHeading for it.
 */
val PriemSkin = Skin(
    "dental", "ПРИЁМ", true, beauty = false, dental = true,
    Color(0xFF12151D), Color(0xFF171B26), Color(0xFF1B2130), Color(0xFF222939), Color(0xFF262C3A),
    Color(0xFF394153), Color(0xFFF5F1E8), Color(0xFF8B93A5), Color(0xFF2A4BD7), Color(0xFF7C90F2),
    Color(0xFF1D3AB8), Color(0xFFF5F1E8), Color(0x217C90F2), Color(0x5C7C90F2), Color(0x592A4BD7),
    Color(0xFFE4564A), Color(0xFF7C90F2),
)

/** Реестр скинов для переключателя в аккаунте. ПРИЁМ в него не входит, доступен только по id. */
val AllSkins: List<Skin> = listOf(BarberSkin, BarberLightSkin, BeautyDarkSkin, BeautyLightSkin)
/**
 * skinById returns the first match, so list order decides which skin wins if two skins share an
 * id.
 */
private val AllKnownSkins: List<Skin> = AllSkins + PriemSkin

/**
 * Module-level state shared by every caller of S and applySkin.
 */
private val skinState = mutableStateOf(BarberSkin)

/** Скин по id; неизвестный id — «Барбер». */
fun skinById(id: String): Skin = AllKnownSkins.firstOrNull { it.id == id } ?: BarberSkin

/** Текущий скин. */
val S: Skin get() = skinState.value

/**
 * Accepts any Skin, including one in neither list.
 */
fun applySkin(skin: Skin) {
    skinState.value = skin
}
