package ru.norbetia.shared

import kotlinx.coroutines.flow.StateFlow

/** Platform services the shared screens call; the Android side (ru.norbetia.app) implements it. */
interface PlatformDeps {
    val shift: ShiftControl
    val duty: Duty
    val audio: AudioPlayer
    val files: AppFiles
    val sync: UploadSync?
    fun onSkinChanged(dark: Boolean)
    fun scheduleReviewReminder()
    fun requestRecordPermissions(onResult: (Boolean) -> Unit)
    fun openAppSettings()
    fun pickGalleryImage(onPicked: (ByteArray?) -> Unit)
}

/** The recording shift: its state and its controls. */
interface ShiftControl {
    val running: StateFlow<Boolean>
    val paused: StateFlow<Boolean>
    val breakOn: StateFlow<Boolean>
    val chunksDone: StateFlow<Int>
    fun activeElapsedMs(): Long
    fun pendingChunks(): Int
    fun start()
    fun stop()
    fun pause()
    fun resume()
    fun beginBreak()
    fun endBreak()
}

/** The front desk's background watch for new signals. */
interface Duty {
    fun start()
    fun stop()
}

interface AudioPlayer {
    val playing: StateFlow<Boolean>
    fun play(bytes: ByteArray)
    fun stop()
}

/** Files kept in the app's own storage, by name. */
interface AppFiles {
    fun read(name: String): ByteArray?
    fun write(name: String, bytes: ByteArray)
}

interface UploadSync {
    fun triggerUpload()
}
