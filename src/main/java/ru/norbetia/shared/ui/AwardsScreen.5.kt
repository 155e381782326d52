package ru.norbetia.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Badge tile: locked badges are dimmed and drawn with a dashed border.
@Composable private fun BadgeCell(b: Badge) {
    // Alpha comes first, so a locked tile is dimmed to 62% as a whole, with its border, circle and
    // text. Padding comes last so it sits inside the border.
    Column(modifier = Modifier.fillMaxWidth().alpha(if (b.unlocked) 1f else 0.62f)
        .clip(RoundedCornerShape(16.dp)).background(S.surface)
        .then(if (b.unlocked) Modifier.border(1.dp, S.line, RoundedCornerShape(16.dp))
              else Modifier.dashedBorder(S.lineHi, 16.dp, 1.dp))
        .padding(horizontal = 8.dp, vertical = 13.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // A locked badge gets a fully transparent gradient, so the background call always takes a
        // Brush and only the circle's border shows.
        Box(Modifier.size(52.dp).clip(CircleShape)
            .background(if (b.unlocked) Brush.radialGradient(listOf(S.accentHi, S.accent))
                        else Brush.radialGradient(listOf(Color.Transparent, Color.Transparent)))
            .border(2.dp, if (b.unlocked) S.accentEdge else S.line, CircleShape),
            contentAlignment = Alignment.Center) {
            // The icon has no content description because the name text below labels the badge.
            Icon(b.icon, null, tint = if (b.unlocked) S.onAccent else S.muted, modifier = Modifier.size(22.dp))
        }
        Text(b.name, color = S.text, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, fontFamily = golos,
            textAlign = TextAlign.Center, lineHeight = 14.sp)
        Text(b.sub, color = S.muted, fontSize = 9.5.sp, fontFamily = golos, textAlign = TextAlign.Center, lineHeight = 13.sp)
    }
}
