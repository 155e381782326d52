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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a single mission's name and progress bar, followed by either its count or a completion mark.
@Composable
private fun MissionRow(name: String, cur: Int, max: Int) {
    // Counts past max also count as done, so the border, bar colour and trailing mark all switch
    // together once cur reaches max.
    val done = cur >= max
    Row(modifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(14.dp)).background(s.surface)
        .border(1.dp, if (done) s.success.copy(alpha=.4f) else s.line, RoundedCornerShape(14.dp))
        .padding(horizontal=14.dp, vertical=12.dp),
        horizontalArrangement=Arrangement.spacedBy(13.dp),
        verticalAlignment=Alignment.CenterVertically) {
        // Weight lets the name and bar take whatever width is left after the trailing count or
        // check circle.
        Column(modifier=Modifier.weight(1f), verticalArrangement=Arrangement.spacedBy(7.dp)) {
            Text(name, color=s.text, fontSize=13.5.sp, fontWeight=FontWeight.SemiBold, fontFamily=golos)
            Box(modifier=Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(99.dp)).background(s.line)) {
                // The filled width is the cur/max share of the track, clamped to the track: 3 of 4
                // fills 0.75, while 5 of 4 (1.25) stops at full width and a negative cur shows
                // empty.
                Box(modifier=Modifier.fillMaxWidth((cur.toFloat()/max).coerceIn(0f,1f)).fillMaxHeight()
                    .clip(RoundedCornerShape(99.dp)).background(if (done) s.success else s.accent))
            }
        }
        if (done) {
            Box(modifier=Modifier.size(27.dp).clip(CircleShape).background(s.success), contentAlignment=Alignment.Center) {
                Icon(Icons.Outlined.Check,null,modifier=Modifier.size(14.dp),tint=Color.White)
            }
        } else {
            // Shown only while cur is still below max.
            Text("$cur/$max", color=s.accent, fontSize=16.sp, fontWeight=FontWeight.SemiBold, fontFamily=oswald)
        }
    }
}
