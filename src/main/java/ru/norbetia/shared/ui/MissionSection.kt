/*
 * Loads the game state from the server once and renders either a placeholder card, or a mission
 * card followed by an optional lesson card. MissionAndLessonSection owns the fetch and picks the
 * branch. MissionCard only draws progress supplied by the server. LessonCard keeps its own state
 * for the chosen option, the server's resolution and audio loading. Answering a lesson is one
 * round trip: a tap locks the options, Api.lessonAnswer returns per-option verdicts matched by
 * index, and the card redraws in its resolved form, while deps.audio's playing flow drives the
 * audio button.
 */
package ru.norbetia.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.norbetia.shared.Api
import ru.norbetia.shared.PlatformDeps
import ru.norbetia.shared.Prefs
import ru.norbetia.shared.arr
import ru.norbetia.shared.bool
import ru.norbetia.shared.int
import ru.norbetia.shared.obj
import ru.norbetia.shared.str
import kotlinx.serialization.json.JsonObject

/**
 * Две карточки: миссия смены и микро-урок из разбора смены.
 *
 * Данные: Api.game. Ошибка сети → карточка-заглушка с мягким текстом;
 * миссии ещё нет → текст про разбор смены. Урок: выбор варианта отправляется
 * на сервер, а он возвращает лучший ответ, пояснения и фразу.
 */
@Composable
fun MissionAndLessonSection(deps: PlatformDeps) {
    // Null until the fetch completes; together with failed it selects one of the four branches
    // below.
    var game by remember { mutableStateOf<JsonObject?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on Unit, so the request runs once when the section enters composition, not on every
    // recomposition; any exception only sets failed and leaves game null.
    LaunchedEffect(Unit) {
        try { game = Api.game(Prefs.serverUrl, Prefs.token) } catch (e: Exception) { failed = true }
    }
    // Copied into a local so the null check in the when narrows it for the branches that follow.
    val g = game
    // Branch order matters: failed is checked before the null test, so after an error the user
    // sees the network message instead of a loading message that never ends.
    when {
        failed -> StubCard("Миссия не загрузилась — проверь сеть и загляни позже.")
        g == null -> StubCard("Загружаю миссию…")
        g.obj("mission") == null -> StubCard(
            "Миссия подберётся после разбора смены: система найдёт самое денежное " +
                "место роста и даст одну конкретную цель."
        )
        else -> {
            // The non-null assertion relies on the previous branch having ruled out a missing
            // mission. The two cards are emitted as siblings with no wrapper, so the caller's
            // layout places them, and a lesson appears only alongside a mission.
            MissionCard(g.obj("mission")!!)
            g.obj("lesson")?.let { LessonCard(it, deps) }
        }
    }
}

@Composable
private fun StubCard(text: String) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp)).background(s.surface)
            .border(1.dp, s.lineHi, RoundedCornerShape(14.dp)).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { Text(text, color = s.muted, fontSize = 13.sp, fontFamily = golos, lineHeight = 20.sp) }
}

@Composable
private fun MissionCard(m: JsonObject) {
    // Clamping to at least 1 keeps the bar's division defined; a target of 0 from the server is
    // shown as 1.
    val target = m.int("target").coerceAtLeast(1)
    // Clamped into 0..target, so the counter never exceeds the goal and the bar fraction stays
    // within 0..1; for example, progress 7 with target 5 shows "5 / 5" and a full bar, while 3 of
    // 4 fills 0.75 of the width.
    val progress = m.int("progress").coerceIn(0, target)
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(listOf(s.accentDim, s.surface)))
            .border(1.dp, s.accentEdge, RoundedCornerShape(16.dp))
            .padding(horizontal = 15.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top) {
            Text("МИССИЯ СМЕНЫ", color = s.accent, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                fontFamily = golos, letterSpacing = 1.3.sp)
            Text(
                "$progress / $target",
                color = s.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = oswald,
            )
        }
        Text(m.str("title"), color = s.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = golos, lineHeight = 21.sp)
        val phrase = m.str("phrase")
        // The quoted phrase line is skipped when the server sends a blank phrase.
        if (phrase.isNotBlank()) {
            Text(
                "«$phrase»", color = s.muted, fontSize = 13.5.sp,
                fontStyle = FontStyle.Italic, fontFamily = golos, lineHeight = 20.sp,
            )
        }
        // Полоса прогресса: значение приходит с сервера, клиент только рисует.
        Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(99.dp)).background(s.line)) {
            // At zero progress only the track is drawn, with no zero-width fill on top.
            if (progress > 0) {
                Box(
                    Modifier.fillMaxWidth(progress.toFloat() / target).fillMaxHeight()
                        .clip(RoundedCornerShape(99.dp))
                        .background(Brush.horizontalGradient(listOf(s.accent, s.accentHi))),
                )
            }
        }
        Text(
            "Считается сам: сервер услышит применение в записи смены.",
            color = s.muted, fontSize = 11.sp, fontFamily = golos,
        )
    }
}

@Composable
private fun LessonCard(lesson: JsonObject, deps: PlatformDeps) {
    // Tied to this card's time in composition and shared by the answer request and audio loading,
    // so both are cancelled when the card leaves composition.
    val scope = rememberCoroutineScope()
    // Sent with every answer so the server knows which lesson the chosen index belongs to.
    val lessonId = lesson.int("id")
    // Option texts are read once from the lesson; their order defines the index sent to the server
    // and used to match resolution entries.
    var options by remember { mutableStateOf(lesson.arr("options").map { it.str("text") }) }
    // -1 means nothing chosen; any other value is the index of the tapped option.
    var picked by remember { mutableStateOf(-1) }
    // Stays null until the server answers; once set, the card switches to its resolved look and
    // the options stop taking taps.
    var resolution by remember { mutableStateOf<JsonObject?>(null) }
    var audioBusy by remember { mutableStateOf(false) }   // идёт загрузка аудио
    // collectAsState without an initial value reads a StateFlow, so the icon and label follow
    // playback changes made anywhere through deps.audio.
    val playing by deps.audio.playing.collectAsState()
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)).background(s.surface)
            .border(1.dp, s.lineHi, RoundedCornerShape(16.dp))
            .padding(horizontal = 15.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("РАЗБОР ИЗ ТВОЕЙ СМЕНЫ", color = s.muted, fontSize = 10.sp,
            fontWeight = FontWeight.Bold, fontFamily = golos, letterSpacing = 1.3.sp)
        Text(lesson.str("situation"), color = s.text, fontSize = 14.sp,
            fontFamily = golos, lineHeight = 21.sp)
        // Кнопка «послушать момент» — только если у урока есть аудио.
        if (lesson.bool("has_audio")) {
            // While audioBusy is true the whole row ignores taps, including stop, until
            // playLessonAudio reports back through its callback.
            Row(
                modifier = Modifier.clip(RoundedCornerShape(99.dp)).background(s.surface2)
                    .border(1.dp, s.line, RoundedCornerShape(99.dp)).clickable(
                        enabled = !audioBusy,
                        onClick = {
                            if (playing) deps.audio.stop() else {
                                // Raised before the coroutine starts, so the row is disabled from
                                // the next recomposition and a second tap cannot start a parallel
                                // load; the callback below is the only other place that writes
                                // audioBusy.
                                audioBusy = true
                                scope.launch { playLessonAudio(lesson, deps) { audioBusy = it } }
                            }
                        },
                    ).padding(horizontal = 12.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow, null,
                    modifier = Modifier.size(14.dp), tint = s.accent,
                )
                // playing is tested first, so the label reads "стоп" whenever playback runs, even
                // if audioBusy is still set.
                Text(
                    when {
                        playing -> "стоп"
                        audioBusy -> "загружаю…"
                        else -> "послушать момент"
                    },
                    color = s.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = golos,
                )
            }
        }
        // The heading switches once the server's verdict has arrived.
        Text(
            if (resolution == null) "Что скажешь дальше?" else "Разбор:",
            color = s.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = golos,
        )
        // Resolution entries are matched to options by position; if the server returns fewer
        // entries, the extra options get no verdict and no explanation.
        val resOptions: List<JsonObject> = resolution?.arr("options") ?: emptyList()
        options.forEachIndexed { i, opt ->
            val resolvedOption = resOptions.getOrNull(i)
            val isBest = resolvedOption?.bool("best") == true
            val why = resolvedOption?.str("why") ?: ""
            // isBest is checked before the pick, so a correct pick still gets the accent border;
            // for example, with picked = 2 and best = 0, option 0 gets accent, option 2 gets
            // lineHi and option 1 keeps line.
            val border = when {
                resolution == null -> s.line
                isBest -> s.accent
                i == picked -> s.lineHi
                else -> s.line
            }
            // Taps count only while there is no resolution and no pending pick, so one tap locks
            // every option until the request ends.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isBest && resolution != null) s.accentDim else s.surface2)
                    .border(1.dp, border, RoundedCornerShape(12.dp))
                    .clickable(enabled = resolution == null && picked < 0, onClick = {
                        picked = i
                        scope.launch {
                            try {
                                // Sends the option index, not its text; on success the returned
                                // object supplies every verdict, explanation and the closing
                                // phrase.
                                resolution = Api.lessonAnswer(Prefs.serverUrl, Prefs.token, lessonId, i)
                            } catch (e: Exception) {
                                // On failure the pick is cleared and resolution stays null, so the
                                // user can choose again; until then the options take no other tap.
                                picked = -1
                            }
                        }
                    })
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Before resolution no icon is shown; afterwards the best option gets a check
                    // and every other one, the pick included, a cross.
                    if (resolution != null) {
                        Icon(
                            if (isBest) Icons.Outlined.Check else Icons.Outlined.Close,
                            null, modifier = Modifier.size(13.dp),
                            tint = if (isBest) s.accent else s.muted,
                        )
                    }
                    Text(
                        opt, color = s.text, fontSize = 13.5.sp, lineHeight = 19.sp,
                        fontFamily = golos,
                        fontWeight = if (isBest && resolution != null) FontWeight.SemiBold
                        else FontWeight.Normal,
                    )
                }
                // Explanations appear only after resolution, and only for options whose
                // explanation text is not blank.
                if (resolution != null && why.isNotBlank()) {
                    Text(why, color = s.muted, fontSize = 12.sp, lineHeight = 17.sp, fontFamily = golos)
                }
            }
        }
        // The follow-up phrase comes from the resolution, not the lesson, so it appears only after
        // an answer and is hidden when blank.
        resolution?.let { res ->
            val phrase = res.str("phrase")
            if (phrase.isNotBlank()) {
                Text(
                    "На следующей смене: «$phrase»",
                    color = s.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = golos, lineHeight = 19.sp,
                )
            }
        }
    }
}
