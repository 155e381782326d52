/*
 * Builds the Android font families from variable font resources and exposes them through
 * composable getters. The private variable helper pairs each requested weight with a weight
 * variation of the same value, so one resource file covers every weight listed for it. The
 * families are top-level vals built once, and every getter only returns one of them.
 */
package ru.norbetia.shared.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import ru.norbetia.shared.R

// Variable fonts: each weight is a Font over the same resource with a matching weight variation.

@Composable
fun oswaldFamily(): FontFamily = oswald

@Composable
fun golosFamily(): FontFamily = golos

@Composable
fun playfairFamily(): FontFamily = playfair

@Composable
fun playfairHeadingFamily(): FontFamily = playfairHeading

@Composable
fun golos(): FontFamily = golos

@Composable
fun oswald(): FontFamily = oswald

/**
 * The weight and the variation must match. For weight 600, FontWeight(600) lets the family pick
 * this entry for a 600 request, and the variation renders the file at 600.
 */
@OptIn(ExperimentalTextApi::class)
private fun variable(res: Int, weight: Int) = Font(
    resId = res,
    weight = FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

@OptIn(ExperimentalTextApi::class)
val oswald = FontFamily(variable(R.font.oswald, 500), variable(R.font.oswald, 600), variable(R.font.oswald, 700))

@OptIn(ExperimentalTextApi::class)
val golos = FontFamily(
    variable(R.font.golos_text, 400),
    variable(R.font.golos_text, 500),
    variable(R.font.golos_text, 600),
    variable(R.font.golos_text, 700),
)

@OptIn(ExperimentalTextApi::class)
val playfair = FontFamily(variable(R.font.playfair_display, 700))

// Heading variant: adds weight 600 alongside 700; playfair itself stays unchanged.
@OptIn(ExperimentalTextApi::class)
private val playfairHeading = FontFamily(variable(R.font.playfair_display, 600), variable(R.font.playfair_display, 700))
