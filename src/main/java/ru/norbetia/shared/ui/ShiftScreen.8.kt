package ru.norbetia.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.norbetia.shared.PlatformDeps

// Body shown when microphone access is denied: a circled mic-off icon, two captions
// and a button that opens the app settings.
@Composable
private fun ColumnScope.MicDeniedBody(deps: PlatformDeps) {
    // weight(1f) makes this column take the parent column's leftover height, which is why the
    // function extends ColumnScope. spacedBy with CenterVertically keeps the 18dp gaps and centres
    // the whole group in that height.
    Column(
        modifier = Modifier.Companion
            .weight(1f)
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // clip runs before background so the 10% tint fills only the 88dp circle. border takes its
        // own CircleShape because it draws its outline separately from the clip.
        Box(
            modifier = Modifier.Companion
                .size(88.dp)
                .clip(CircleShape)
                .background(S.rec.copy(alpha = 0.10f))
                .border(1.dp, S.rec.copy(alpha = 0.35f), CircleShape),
            contentAlignment = Alignment.Companion.Center
        ) {
            // A null description keeps screen readers from announcing the icon apart from the
            // captions.
            Icon(
                imageVector = Icons.Outlined.MicOff,
                contentDescription = null,
                modifier = Modifier.Companion.size(40.dp),
                tint = S.rec
            )
        }
        Text(
            "\u041d\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d\u0443",
            color = S.text,
            fontFamily = S.fontH,
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold
        )
        // textAlign centres each wrapped line. The column's horizontalAlignment only centres the
        // text block itself.
        Text(
            "Без микрофона смена не запишется — и разбора вечером не будет. " +
                "Это одна кнопка в настройках.",
            color = S.muted,
            fontFamily = golos,
            fontSize = 14.5.sp,
            textAlign = TextAlign.Center,
            lineHeight = 23.sp
        )
        GradientButton("ОТКРЫТЬ НАСТРОЙКИ", onClick = { deps.openAppSettings() })
    }
}
