package ru.norbetia.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.norbetia.shared.FrontDeskStore
import ru.norbetia.shared.PlatformDeps
import ru.norbetia.shared.Prefs

@Composable
fun RoleOnboarding(onEnter: () -> Unit) =
    RoleGreeting(Icons.Outlined.SupportAgent, OC.deskOnboardTitle, OC.deskOnboardText, "К СТОЙКЕ", onEnter)

@Composable
private fun Chip(text: String, on: Boolean, modifier: Modifier = Modifier) =
    Text(text, modifier.clip(RoundedCornerShape(99.dp)).background(if (on) s.accentDim else s.surface)
        .border(1.dp, if (on) s.accentEdge else s.line, RoundedCornerShape(99.dp)).padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (on) s.accent else s.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos)

@Composable
fun FrontDeskApp(deps: PlatformDeps, initialTab: Int, onLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    val signals by FrontDeskStore.signals.collectAsState()
    val chairs by FrontDeskStore.chairs.collectAsState()
    val online by FrontDeskStore.online.collectAsState()
    val today by FrontDeskStore.signalsToday.collectAsState()
    val rec by FrontDeskStore.recEnabled.collectAsState()
    var tab by remember { mutableIntStateOf(if (initialTab == 1) 1 else 0) }
    val pendingIds = remember { mutableStateOf(setOf<Long>()) }
    val qrSignalId = remember { mutableStateOf<Long?>(null) }
    var toast: String? by remember { mutableStateOf(null) }
    var toastGen by remember { mutableIntStateOf(0) }
    val showToast: (String) -> Unit = { toast = it; toastGen++ }
    LaunchedEffect(toastGen) { if (toast != null) { delay(2400); toast = null } }
    // Дежурство опрашивает сервер раз в 5 с и уведомляет о новых сигналах; экран читает те же StateFlow.
    LaunchedEffect(Unit) { deps.duty.start() }
    Box(Modifier.fillMaxSize().statusBarsPadding()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Overline("СТОЙКА · ${Prefs.shop.uppercase()}")
                    Text("Сигналы", color = s.text, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, fontFamily = s.fontH)
                }
                Box(Modifier.size(9.dp).clip(CircleShape).background(if (online) s.success else s.rec))
                Text(if (online) " на связи" else " нет связи", color = if (online) s.muted else s.rec, fontSize = 13.sp, fontFamily = golos)
            }
            Text("Сегодня сигналов: $today · запись ${if (rec) "включена" else "выключена"}", color = s.muted, fontSize = 13.sp, fontFamily = golos)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip("СИГНАЛЫ · ${signals.size}", tab == 0, Modifier.clickable { tab = 0 })
                Chip("КРЕСЛА · ${chairs.size}", tab == 1, Modifier.clickable { tab = 1 })
            }
            if (tab == 0) {
                if (signals.isEmpty()) RoundCard { Text("Новых сигналов нет.", color = s.muted, fontSize = 13.sp, fontFamily = golos) }
                signals.forEach { sig ->
                    RoundCard {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(sig.barber, color = s.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos)
                            Text(sig.createdAt.takeLast(8).take(5), color = s.muted, fontSize = 12.sp, fontFamily = oswald)
                        }
                        Text(sig.text, color = s.text, fontSize = 14.sp, fontFamily = golos, lineHeight = 20.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            val busy = sig.id in pendingIds.value
                            // Кнопка неактивна, пока по сигналу идёт запрос.
                            fun act(action: String, msg: String) {
                                pendingIds.value += sig.id; scope.launch { kassaAct(sig.id, action, msg, showToast, pendingIds) }
                            }
                            if (sig.kind == "consent") Chip("ПОКАЗАТЬ QR", true, Modifier.clickable { qrSignalId.value = sig.id })
                            else {
                                Chip(if (busy) "…" else "СДЕЛАНО", !busy, Modifier.clickable(enabled = !busy) { act("done", "Отмечено ✓") })
                                Chip("НЕ АКТУАЛЬНО", false, Modifier.clickable(enabled = !busy) { act("dismiss", "Скрыто") })
                            }
                        }
                    }
                }
            } else {
                if (chairs.isEmpty()) RoundCard { Text("Мастера ещё не на смене.", color = s.muted, fontSize = 13.sp, fontFamily = golos) }
                chairs.forEach { ch ->
                    RoundCard {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(ch.barber, color = s.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos)
                            Text("%d:%02d".format(ch.elapsedS / 3600, ch.elapsedS / 60 % 60), color = s.accent, fontSize = 15.sp, fontFamily = oswald)
                        }
                        Text(stateLabel(ch.state), color = if (ch.state == "recording") s.rec else s.muted, fontSize = 13.sp, fontFamily = golos)
                    }
                }
            }
            Text(OC.logout, Modifier.align(Alignment.CenterHorizontally).clip(RoundedCornerShape(12.dp)).clickable(onClick = onLogout).padding(12.dp),
                color = s.muted, fontSize = 14.sp, fontFamily = golos)
            Box(Modifier.navigationBarsPadding())
        }
        // Согласие: клиент сканирует QR, администратор отмечает, что согласие взято.
        qrSignalId.value?.let { id ->
            Column(Modifier.fillMaxSize().background(s.bg.copy(alpha = 0.94f)).clickable(enabled = false) {}.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
                Overline("СОГЛАСИЕ НА ЗАПИСЬ")
                Box(Modifier.size(220.dp).clip(RoundedCornerShape(22.dp)).background(s.text), contentAlignment = Alignment.Center) {
                    Icon(Icons.Outlined.QrCode2, "QR", Modifier.size(180.dp), tint = s.bg)
                }
                Text("Покажи код клиенту: он отсканирует его и подпишет согласие.", color = s.muted, fontSize = 14.sp, fontFamily = golos)
                GradientButton("СОГЛАСИЕ ВЗЯТО", Modifier.fillMaxWidth()) { scope.launch { consentTaken(id, showToast, qrSignalId) } }
                Text("Закрыть", Modifier.clip(RoundedCornerShape(12.dp)).clickable { qrSignalId.value = null }.padding(12.dp),
                    color = s.muted, fontSize = 14.sp, fontFamily = golos)
            }
        }
        toast?.let { AppToast(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) }
    }
}
