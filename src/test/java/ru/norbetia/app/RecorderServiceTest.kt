/*
 * Drives RecorderService directly through onStartCommand with a ServiceDriver. The tests check
 * which chunks the rotation keeps, how break markers land in chunk names, and how active time
 * leaves out pauses and breaks. Time moves only through idleMain on the main looper, so every
 * duration here is exact.
 */
package ru.norbetia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norbetia.app.RecorderService.Companion.ACTION_BREAK
import ru.norbetia.app.RecorderService.Companion.ACTION_BREAK_END
import ru.norbetia.app.RecorderService.Companion.ACTION_PAUSE
import ru.norbetia.app.RecorderService.Companion.ACTION_RESUME
import ru.norbetia.app.RecorderService.Companion.ACTION_START
import ru.norbetia.app.RecorderService.Companion.ACTION_STOP
import ru.norbetia.shared.Prefs

/** Chunk rotation and shift timing; the default (metered) network keeps finished chunks in the queue. */
@RunWith(RobolectricTestRunner::class)
class RecorderServiceTest {
    private lateinit var svc: ServiceDriver

    @Before fun setUp() {
        initTestWorkManager()
        resetRecorderState()
        ensurePrefs(testApp)
        Prefs.token = "" // no heartbeat
        // Starting in setUp means each test begins with chunk 001 being recorded.
        svc = ServiceDriver().apply { send(ACTION_START) }
    }

    /** Writes [size] bytes as the current chunk's audio and lets the 30 s rotation run. */
    private fun rotate(size: Int) { svc.rec().writeBytes(ByteArray(size)); idleMain(30) }

    @Test fun rotationKeepsChunksOver4KbAndDropsSmallerOnes() {
        // 4097 bytes is kept and 4096 dropped, so a chunk must be strictly over 4096 bytes.
        rotate(4097)
        rotate(4096)
        val kept = chunkNames().filter { it.endsWith(".m4a") }
        assertEquals(1, kept.size)
        assertTrue(kept[0], kept[0].matches(Regex("shift\\d{8}_\\d{6}_001\\.m4a")))
        // chunksDone counts kept chunks only.
        assertEquals(1, RecorderService.chunksDone.value)
    }

    @Test fun breakMarkerGoesToTheFirstKeptChunkAfterABreak() {
        svc.send(ACTION_BREAK)
        svc.send(ACTION_BREAK_END)
        rotate(100)  // dropped: the marker waits for the next chunk
        rotate(5000)
        rotate(5000)
        // drop(20) strips "shift", the 8 and 6 digits and the underscore between them. Numbering
        // goes on past dropped chunks, so the first kept one is 003, and only it carries _brk.
        assertEquals(listOf("_003_brk.m4a", "_004.m4a"), chunkNames().filter { it.endsWith(".m4a") }.map { it.drop(20) })
    }

    @Test fun pausesAreLeftOutOfActiveTimeAndStopKeepsTheWrapUp() {
        rotate(5000)
        idleMain(10)
        svc.send(ACTION_PAUSE)
        idleMain(20)
        // 30 s from rotate plus 10 s gives 40 000 ms; the 20 s of pause adds nothing.
        assertEquals(40_000, RecorderService.activeElapsedMs())
        svc.send(ACTION_RESUME)
        idleMain(10)
        svc.send(ACTION_BREAK)
        svc.send(ACTION_PAUSE) // ignored during a break
        idleMain(15)
        svc.send(ACTION_BREAK_END)
        idleMain(5)
        svc.send(ACTION_STOP)
        assertFalse(RecorderService.running.value)
        // 40 s, then 10 s after resume, then 5 s after the break end: 55 000 ms. The 15 s break is
        // not counted, and the one kept chunk is the one from the first rotation.
        assertEquals(55_000, Prefs.completedShiftElapsedMs)
        assertEquals(1, Prefs.completedShiftChunks)
        assertTrue(Prefs.pendingShiftWrap)
    }
}
