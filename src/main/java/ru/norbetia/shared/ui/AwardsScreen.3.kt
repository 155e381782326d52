package ru.norbetia.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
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

// ── Карточка «Скиллы приводят людей»
@Composable
private fun GrowthCard() {
    // Clipping comes before the background so the gradient follows the rounded corners.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(listOf(s.accentDim, s.surface)))
            .border(1.dp, s.accentEdge, RoundedCornerShape(16.dp))
            .padding(horizontal = 15.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.TrendingUp, null, Modifier.size(12.dp), tint = s.accent)
            Text("СКИЛЛЫ ПРИВОДЯТ ЛЮДЕЙ", color = s.accent, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = golos, letterSpacing = 1.3.sp)
        }
        Text("За неделю прокачал два навыка — и людей записалось больше.",
            color = s.text, fontSize = 13.5.sp, lineHeight = 19.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos)
        // Прокачки
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each pair holds the level before and after, in that order. The first is shown muted
            // and the second in the accent colour.
            listOf("Допродажа" to (3 to 4), "Консультация" to (4 to 5)).forEach { (skill, lv) ->
                Row(Modifier.clip(RoundedCornerShape(99.dp)).background(s.surface2).border(1.dp, s.line, RoundedCornerShape(99.dp)).padding(horizontal = 10.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(skill, color = s.text, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos)
                    Text("Lv.${lv.first}", color = s.muted, fontSize = 11.sp, fontFamily = golos)
                    Icon(Icons.Outlined.ArrowForward, null, Modifier.size(10.dp), tint = s.accent)
                    Text("Lv.${lv.second}", color = s.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos)
                }
            }
        }
        // До/после + большая цифра
        Row(Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weighting this column leaves the "+6" column at its natural width.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The fixed 62.dp label width makes both bar tracks start at the same x, so
                    // their lengths can be compared directly.
                    Text("та неделя", modifier = Modifier.width(62.dp), color = s.muted, fontSize = 9.5.sp, fontFamily = golos)
                    // The bar is 5.dp tall, so a 99.dp corner radius is clamped to half its
                    // height, which gives a pill shape at any width.
                    Box(Modifier.weight(1f).height(5.dp).clip(RoundedCornerShape(99.dp)).background(s.line)) {
                        // The 0.7 fraction is 14 / 20, so last week's bar is scaled against this
                        // week's count. Change it whenever either number changes.
                        Box(Modifier.fillMaxWidth(0.7f).fillMaxHeight().clip(RoundedCornerShape(99.dp)).background(s.lineHi))
                    }
                    Text("14", color = s.muted, fontSize = 11.sp, fontFamily = golos)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("эта неделя", modifier = Modifier.width(62.dp), color = s.text, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos)
                    Box(Modifier.weight(1f).height(5.dp).clip(RoundedCornerShape(99.dp)).background(s.line)) {
                        // This week's 20 is the larger count, so its bar is the full track and
                        // sets the scale for the row above.
                        Box(Modifier.fillMaxWidth().fillMaxHeight().clip(RoundedCornerShape(99.dp))
                            .background(Brush.horizontalGradient(listOf(s.accent, s.accentHi))))
                    }
                    Text("20", color = s.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = golos)
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // The gain is 20 − 14 = 6 and must stay in step with the two counts in the rows to
                // the left.
                Text("+6", color = s.accent, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = oswald)
                Text("ЗАПИСЕЙ", color = s.muted, fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = golos, letterSpacing = 0.8.sp)
            }
        }
    }
}
