package ru.norbetia.shared.ui

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonObject
import ru.norbetia.shared.Api
import ru.norbetia.shared.Prefs

// Отправляет выбранный вариант ответа на урок; ответ сервера сохраняется в resolution.
private suspend fun submitLessonAnswer(
    lessonId: Int,
    picked: Int,
    resolution: MutableState<JsonObject?>,
    pickedIndex: MutableState<Int>,
) {
    try {
        val result = Api.lessonAnswer(Prefs.serverUrl, Prefs.token, lessonId, picked)
        // On success pickedIndex keeps the chosen value; on failure resolution keeps its previous
        // value.
        resolution.value = result
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Ошибка проверки — сбрасываем выбор, чтобы можно было ответить снова.
        pickedIndex.value = -1
    }
}
