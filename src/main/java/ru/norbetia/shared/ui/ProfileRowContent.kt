/*
 * Draws a row holding a fixed label and, filling the rest of the width, a rounded bar whose accent
 * fill is fixed at 62 percent.
 */
package ru.norbetia.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ProfileRowContent() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Приветствие · Lv.4", color = s.muted, fontSize = 13.sp, fontFamily = golos)
        // A 99dp corner radius is more than half the 6dp height, so both ends of the track come
        // out fully rounded.
        Box(Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(99.dp)).background(s.line)) {
            // The fill width is 0.62 of the track: a 200dp track gets a 124dp accent bar.
            Box(Modifier.fillMaxWidth(0.62f).fillMaxHeight().clip(RoundedCornerShape(99.dp)).background(s.accent))
        }
    }
}
