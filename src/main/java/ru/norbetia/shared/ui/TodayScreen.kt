/*
 * Shows today's clients as cards, loaded from the server, with the demo flag from Prefs sent
 * along. Each client object of the reply passes through todayClient, which reads snake_case keys
 * and turns missing ones into empty strings or lists. The load runs in an effect keyed on an
 * attempt counter, which the retry card bumps. The screen shows either an error card, a loading
 * card, an empty-day card or one card per client. A card highlights and opens the client whose
 * kind is "next", dims past ones, and toggles its details on tap. InfoCard and NetErrorCard are
 * internal, so the review screen uses them too.
 */
package ru.norbetia.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.norbetia.shared.Api
import ru.norbetia.shared.Dates
import ru.norbetia.shared.Prefs
import ru.norbetia.shared.arr
import ru.norbetia.shared.str

/** Строки массива; нет ключа — пусто. */
internal fun JsonObject.strs(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()

/** Клиент из ответа /v1/today: ключи сервера в snake_case, чего нет — пусто. */
internal fun todayClient(j: JsonObject) = TodayClient(
    j.str("time"), j.str("name"), j.str("service"), j.str("kind"),
    lastSeen = j.str("last_seen"), params = j.str("params"), product = j.str("product"),
    topic = j.str("topic"), dateNote = j.str("date_note"), clientId = j.str("client_id"),
    lastPhotoUrl = j.str("last_photo_url"), chips = j.strs("chips").map { TodayChip(it) },
    history = j.arr("history").map { it.str("date") to it.str("text") },
)

/** Вкладка «Сегодня»: клиенты дня из /v1/today, прошедшие приглушены, следующий выделен. */
@Composable
fun TodayScreen(showToast: (String) -> Unit) {
    // Null while loading; an empty list means the server returned no clients.
    var clients by remember { mutableStateOf<List<TodayClient>?>(null) }
    var failed by remember { mutableStateOf(false) }
    var attempt by remember { mutableIntStateOf(0) }
    LaunchedEffect(attempt) {
        // Clearing both before the request lets a retry show the loading card again.
        failed = false; clients = null
        try {
            // Every element of "clients" is mapped; with no array, arr is expected to give an
            // empty list, which leads to the no-appointments card.
            clients = Api.today(Prefs.serverUrl, Prefs.token, Prefs.demoMode).arr("clients").map(::todayClient)
        } catch (e: Exception) { failed = true }
    }
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(top = 18.dp, bottom = 12.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        Column {
            Text("Сегодня", color = s.text, fontSize = 23.sp, fontWeight = FontWeight.SemiBold, fontFamily = s.fontH)
            Text(Dates.todayStr(), color = s.muted, fontSize = 13.sp, fontFamily = golos)
        }
        val list = clients
        // The order matters: the error comes first because a failed load also leaves the list
        // null, and null (loading) is checked before the empty list.
        when {
            failed -> NetErrorCard("Клиенты не загрузились — нет связи.") { attempt++ }
            list == null -> InfoCard("Загружаю клиентов…")
            list.isEmpty() -> InfoCard("На сегодня записей нет. Свободный день — или запись ещё не подтянулась.")
            else -> list.forEach { ClientCard(it) }
        }
    }
}

/** Мягкая карточка-заглушка, как у миссии. */
@Composable
internal fun InfoCard(text: String) {
    // Centred muted text in a card with the brighter lineHi border, used for both loading and
    // empty states.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(s.surface)
            .border(1.dp, s.lineHi, RoundedCornerShape(14.dp)).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { Text(text, color = s.muted, fontSize = 13.sp, fontFamily = golos, lineHeight = 20.sp) }
}

/** Ошибка сети с кнопкой «ещё раз». */
@Composable
internal fun NetErrorCard(text: String, onRetry: () -> Unit) {
    // Uses the plain line border, unlike InfoCard, and stacks the message above the retry button.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(s.surface)
            .border(1.dp, s.line, RoundedCornerShape(14.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.WifiOff, null, Modifier.size(18.dp), tint = s.muted)
            // The caller's text is followed by the fixed request to check the internet, so callers
            // pass a sentence that ends with a full stop.
            Text("$text Проверь интернет.", color = s.muted, fontSize = 13.5.sp, fontFamily = golos, lineHeight = 19.sp)
        }
        // clip comes before clickable so the ripple stays inside the rounded button; onRetry is
        // where callers bump their attempt counter.
        Text(
            "ЕЩЁ РАЗ", color = s.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = oswald,
            letterSpacing = 1.sp,
            modifier = Modifier.clip(RoundedCornerShape(10.dp)).border(1.5.dp, s.accent, RoundedCornerShape(10.dp))
                .clickable(onClick = onRetry).padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
}

@Composable
private fun ClientCard(client: TodayClient) {
    // Only the kind "next" gives the highlight, the heading and the open start. Because open is
    // remembered per client, a different client object resets it to this flag.
    val next = client.kind == "next"
    // Подробности раскрываются по тапу; у следующего клиента — сразу.
    var open by remember(client) { mutableStateOf(next) }
    val shape = RoundedCornerShape(16.dp)
    // Only the kind "past" dims the card to 0.55. Alpha is applied first so the background, border
    // and text all fade together. A tap anywhere on the card toggles the details.
    Column(
        Modifier.fillMaxWidth().alpha(if (client.kind == "past") 0.55f else 1f).clip(shape)
            .then(if (next) Modifier.background(Brush.linearGradient(listOf(s.accentDim, s.surface))) else Modifier.background(s.surface))
            .border(1.dp, if (next) s.accentEdge else s.line, shape)
            .clickable { open = !open }.padding(horizontal = 15.dp, vertical = 13.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        if (next) Overline("СЛЕДУЮЩИЙ", color = s.accent)
        Row(horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.CenterVertically) {
            // The time takes the accent colour only for the next client.
            Text(client.time, color = if (next) s.accent else s.muted, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = oswald)
            Column(Modifier.weight(1f)) {
                Text(client.name, color = s.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos)
                // Joins the service and "был: …" with " · ", dropping blank parts. With only a
                // service set it shows that service alone, and with neither set the whole line is
                // left out.
                val sub = listOf(client.service, client.lastSeen.let { if (it.isBlank()) "" else "был: $it" }).filter { it.isNotBlank() }
                if (sub.isNotEmpty()) Text(sub.joinToString(" · "), color = s.muted, fontSize = 12.5.sp, fontFamily = golos)
            }
        }
        // Each chip label is drawn as an accent pill; the row is skipped when there are no chips.
        if (client.chips.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            client.chips.forEach {
                Text(it.label, color = s.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos,
                    modifier = Modifier.clip(RoundedCornerShape(99.dp)).background(s.accentDim)
                        .padding(horizontal = 9.dp, vertical = 3.dp))
            }
        }
        // The date note is shown even when the card is closed.
        if (client.dateNote.isNotBlank()) Text(client.dateNote, color = s.accent, fontSize = 12.5.sp, fontFamily = golos)
        if (open) {
            // Labelled detail lines appear only when open, and a blank value hides its own line.
            listOf("Параметры" to client.params, "Продукт" to client.product, "О чём поговорить" to client.topic)
                .filter { it.second.isNotBlank() }.forEach { (k, v) ->
                    Text("$k: $v", color = s.text, fontSize = 13.sp, fontFamily = golos, lineHeight = 19.sp)
                }
            // History entries are pairs of date and text taken from the reply's history objects;
            // the heading is hidden when there are none.
            if (client.history.isNotEmpty()) {
                Overline("ИСТОРИЯ")
                client.history.forEach { (d, t) ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(d, color = s.muted, fontSize = 12.sp, fontFamily = golos)
                        Text(t, color = s.text, fontSize = 12.5.sp, fontFamily = golos, lineHeight = 18.sp)
                    }
                }
            }
        }
    }
}
