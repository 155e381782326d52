/*
 * Draws a two-line text block: a semibold 14sp title over a muted 12.5sp body, both in golos, with
 * strings and colors taken from OC and s.
 */
package ru.norbetia.shared.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun MoreWebContent() {
    Text(
        OC.moreWebTitle,
        color = s.text,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = golos,
    )
    // A fixed 4dp gap separates the title from the body.
    Spacer(Modifier.height(4.dp))
    Text(
        OC.moreWebText,
        color = s.muted,
        fontSize = 12.5.sp,
        fontFamily = golos,
        lineHeight = 19.sp,
    )
}
