/*
 * Exercises FrontDeskStore against the backend stub with the desk token. The first poll only sets
 * a baseline, and later polls report each new signal once. A rejected token turns the store
 * offline while keeping its lists. Acting on a signal another desk already handled returns
 * AlreadyProcessed. reset() runs before each test so state from earlier polls is gone.
 */
package ru.norbetia.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import backend.BackendStub
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norbetia.app.ensurePrefs
import ru.norbetia.shared.FrontDeskActResult
import ru.norbetia.shared.FrontDeskStore
import ru.norbetia.shared.Prefs

/** Issue 9: FrontDeskStore's rules, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class FrontDeskStoreTest {
    private lateinit var stub: BackendStub

    @Before fun setUp() {
        stub = BackendStub.start(0)
        ensurePrefs(ApplicationProvider.getApplicationContext<Context>())
        FrontDeskStore.reset()
        Prefs.serverUrl = stub.url(); Prefs.token = "tok-desk"
    }

    @After fun tearDown() = stub.stop()

    /**
     * Collects the id of every signal the poll's callback reports, in order.
     */
    private fun poll() = mutableListOf<Long>().also { n -> runBlocking { FrontDeskStore.poll { n += it.id } } }

    @Test fun firstPollIsASilentBaselineThenOnlyNewSignalsAndABadStatusKeepsTheLists() {
        // The baseline poll reports nothing, although it loads the three seeded signals.
        assertEquals(emptyList<Long>(), poll())
        val seeded = FrontDeskStore.signals.value.map { it.id }
        assertEquals(3, seeded.size)
        assertTrue(FrontDeskStore.online.value && FrontDeskStore.recEnabled.value)
        val id = stub.addSignal("Олег", "upsell", "Новый сигнал")
        // Only the signal added since the last poll is reported, and just once.
        assertEquals(listOf(id), poll())
        assertEquals(emptyList<Long>(), poll())
        // Three seeded signals plus the one new.
        assertEquals(4, FrontDeskStore.signalsToday.value)
        Prefs.token = "tok-unknown"
        // With a token the stub rejects, the store goes offline, but the signal and chair lists
        // stay as they were.
        poll()
        assertFalse(FrontDeskStore.online.value)
        assertEquals(seeded + id, FrontDeskStore.signals.value.map { it.id })
        assertEquals(2, FrontDeskStore.chairs.value.size)
    }

    @Test fun actOnAHandledSignalRepolls() {
        runBlocking { FrontDeskStore.poll() }
        val id = FrontDeskStore.signals.value.last().id
        // A 200 means the other desk's action went through before this store acts.
        assertEquals(200, actElsewhere(stub, id))
        assertEquals(FrontDeskActResult.AlreadyProcessed, runBlocking { FrontDeskStore.act(id, "done") })
        // The repoll after AlreadyProcessed has dropped the signal from the list.
        assertFalse(FrontDeskStore.signals.value.any { it.id == id })
    }
}

/** Acts on a signal as another desk would: straight to the stand-in. */
internal fun actElsewhere(stub: BackendStub, id: Long): Int = (URL("${stub.url()}/v1/frontdesk/act").openConnection() as HttpURLConnection).run {
    requestMethod = "POST"; doOutput = true; setRequestProperty("X-Auth-Token", "tok-desk")
    outputStream.use { it.write("""{"signal_id":$id,"action":"done"}""".toByteArray()) }
    responseCode
}
