package ru.norbetia.shared

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Журнал сигналов со стойки — singleton-стор с опросом сервера.
 *
 * Экраны читают один и тот же StateFlow:
 *   - online = нет сетевой ошибки последней попытки;
 *   - signalsToday = сколько сигналов сегодня, по данным сервера;
 *   - recEnabled = на сервере включена запись стойки.
 */
object FrontDeskStore {
    val signals = MutableStateFlow<List<FeedSignal>>(emptyList())
    val chairs = MutableStateFlow<List<Chair>>(emptyList())
    val signalsToday = MutableStateFlow(0)
    val online = MutableStateFlow(true)
    val recEnabled = MutableStateFlow(false)

    private val json = Json { ignoreUnknownKeys = true }

    // Уже виденные signal-id. Запоминаем ПЕРВЫЙ ответ фида за сутки — на нём [poll]
    // onNew НЕ зовёт; со следующих опросов передаётся только то, чего здесь ещё нет.
    private var seenIds: Set<Long> = emptySet()
    private var todayIso: String = ""

    /**
     * Опрашивает сервер и обновляет состояние. Не бросает: ошибка лишь помечает
     * оффлайн. Новые сигналы передаём в [onNew]. Первый опрос за сутки, а также смена
     * дня — тихая точка отсчёта (seenIds ← всё, что пришло).
     */
    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    suspend fun poll(onNew: (FeedSignal) -> Unit = {}) {
        val url = Prefs.serverUrl
        val token = Prefs.token
        // Missing settings return before any request, so online keeps its previous value.
        if (url.isBlank() || token.isBlank()) return
        try {
            val resp = Api.client.get("$url/v1/frontdesk/feed") {
                header("X-Auth-Token", token)
            }
            // A non-2xx status goes to the catch below, so it counts as offline, the same as a
            // network error.
            if (!resp.status.isSuccess()) throw ApiException(resp.status.value)
            val j = json.parseToJsonElement(resp.bodyAsText()).jsonObject
            val list = j.arr("signals").map {
                FeedSignal(
                    id = it.int("id").toLong(),
                    barber = it.str("barber"),
                    kind = it.str("kind"),
                    text = it.str("text"),
                    createdAt = it.str("created_at"),
                )
            }
            val chairList = j.arr("chairs").map {
                Chair(
                    barber = it.str("barber"),
                    state = it.str("state"),
                    elapsedS = it.int("elapsed_s"),
                )
            }
            val today = Dates.todayIso()
            // reset() clears todayIso, so the first poll after it sets a silent baseline.
            if (today != todayIso) {
                // Новые сутки: точка отсчёта без вызова onNew.
                todayIso = today
                seenIds = list.map { it.id }.toSet()
            } else {
                val fresh = list.filter { it.id !in seenIds }
                if (fresh.isNotEmpty()) {
                    // seenIds only grows within a day. It is replaced only when the day changes.
                    seenIds = seenIds + fresh.map { it.id }
                    fresh.forEach { onNew(it) }
                }
            }
            // State is written only after both lists parse. A malformed body leaves the old values
            // and sets online to false.
            signalsToday.value = j.int("signals_today")
            recEnabled.value = j.bool("rec_enabled")
            signals.value = list
            chairs.value = chairList
            online.value = true
        } catch (e: Exception) {
            online.value = false
        }
    }

    /** Отправляет действие по сигналу на сервер. */
    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    suspend fun act(signalId: Long, action: String): FrontDeskActResult {
        try {
            val resp = Api.client.post("${Prefs.serverUrl}/v1/frontdesk/act") {
                header("X-Auth-Token", Prefs.token)
                contentType(ContentType.Application.Json)
                // signalId is inlined as a number. JsonPrimitive quotes and escapes action, so a
                // value like say "hi" is sent as "say \"hi\"".
                setBody("""{"signal_id":$signalId,"action":${JsonPrimitive(action)}}""")
            }
            if (resp.status.isSuccess()) {
                // This removes the handled signal at once, without waiting for the next poll.
                signals.value = signals.value.filterNot { it.id == signalId }
                return FrontDeskActResult.Saved
            }
            return when (resp.status.value) {
                HttpStatusCode.Conflict.value -> {
                    // Сигнал уже обработан — сразу освежаем фид.
                    poll()
                    FrontDeskActResult.AlreadyProcessed
                }
                else -> FrontDeskActResult.Failed
            }
        } catch (e: Exception) {
            return FrontDeskActResult.Failed
        }
    }

    fun reset() {
        signals.value = emptyList()
        chairs.value = emptyList()
        signalsToday.value = 0
        // online stays false until the next successful poll.
        online.value = false
        recEnabled.value = false
        seenIds = emptySet()
        todayIso = ""
    }
}
