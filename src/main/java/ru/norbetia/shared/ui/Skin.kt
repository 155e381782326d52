package ru.norbetia.shared.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** A colour skin; the colours come in the order Theme.kt passes them. */
data class Skin(
    val id: String,
    val name: String,
    val dark: Boolean,
    val beauty: Boolean,
    val dental: Boolean,
    val bg: Color,
    val bgHi: Color,
    val surface: Color,
    val surface2: Color,
    val line: Color,
    val lineHi: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val accentHi: Color,
    val accentLo: Color,
    val onAccent: Color,
    val accentDim: Color,
    val accentEdge: Color,
    val accentGlow: Color,
    val rec: Color,
    val success: Color,
)

/** The current skin, as the screens spell it. */
val s: Skin get() = S

data class TabSpec(val label: String, val icon: ImageVector)

data class Badge(val title: String, val description: String, val icon: ImageVector, val unlocked: Boolean)

/** A short tag on a client of today. */
data class TodayChip(val label: String)
