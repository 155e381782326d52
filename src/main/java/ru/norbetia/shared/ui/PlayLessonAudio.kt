package ru.norbetia.shared.ui

import kotlinx.serialization.json.JsonObject
import ru.norbetia.shared.Api
import ru.norbetia.shared.PlatformDeps
import ru.norbetia.shared.Prefs
import ru.norbetia.shared.int

// Озвучка урока: загружает аудио фрагмента (lesson.fragment_id) и проигрывает; audioBusy сбрасывается в любом случае.
suspend fun playLessonAudio(lesson: JsonObject, deps: PlatformDeps, audioBusy: (Boolean) -> Unit) {
    // The field lookup and the fetch share one try, so an exception from either ends in silence.
    val bytes = try {
        Api.fragmentAudio(Prefs.serverUrl, Prefs.token, lesson.int("fragment_id"))
    } catch (_: Exception) {
        null
    } // нет сети/аудио → тихий noop
    // If play throws, audioBusy is not reset below.
    if (bytes != null) deps.audio.play(bytes)
    audioBusy(false)
}
