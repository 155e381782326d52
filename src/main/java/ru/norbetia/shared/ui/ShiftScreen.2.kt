package ru.norbetia.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TrendingUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tappable push-style card: gradient icon badge, a "NorbeTia / сейчас" header row,
// a title and a description line.
@Composable
fun GrowthPushBanner(modifier: Modifier = Modifier, onOpen: () -> Unit) {
  // Clip comes before background and clickable so the fill and the press ripple stay inside the
  // rounded corners. Padding comes last so the whole card, padding included, responds to taps.
  Row(
    modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
      .background(s.surface2).border(1.dp, s.accentEdge, RoundedCornerShape(16.dp))
      .clickable(onClick = onOpen).padding(horizontal = 13.dp, vertical = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(11.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // The 34dp badge centers a 17dp icon, leaving 8.5dp on each side.
    Box(
      Modifier.size(34.dp).clip(RoundedCornerShape(10.dp))
        .background(Brush.radialGradient(listOf(s.accentHi, s.accent))),
      contentAlignment = Alignment.Center,
    ) {
      // A null content description keeps the icon out of accessibility; the texts beside it carry
      // the meaning.
      Icon(Icons.Outlined.TrendingUp, null, Modifier.size(17.dp), tint = s.onAccent)
    }
    Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
      // Filling the width left beside the badge lets SpaceBetween push the second label to the
      // right edge.
      Row(Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text("NorbeTia", color = s.muted, fontSize = 10.sp,
          fontWeight = FontWeight.Bold, fontFamily = Golos)
        Text("сейчас", color = s.muted, fontSize = 10.sp, fontFamily = Golos)
      }
      Text("Скиллы окупаются", color = s.text, fontSize = 13.sp,
        fontWeight = FontWeight.Bold, fontFamily = Golos)
      Text("Допродажа теперь Lv.4 — и +6 записей за неделю. Глянь связку.",
        color = s.muted, fontSize = 11.5.sp, fontFamily = Golos, lineHeight = 16.sp)
    }
  }
}
