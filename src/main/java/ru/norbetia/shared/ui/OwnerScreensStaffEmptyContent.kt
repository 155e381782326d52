/*
 * Draws one muted 13sp text block from OC.staffEmpty in golos, with a 19sp line height to space
 * any wrapped lines.
 */
package ru.norbetia.shared.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun StaffEmptyContent() {
    Text(
        OC.staffEmpty,
        color = s.muted,
        fontSize = 13.sp,
        fontFamily = golos,
        lineHeight = 19.sp,
    )
}
