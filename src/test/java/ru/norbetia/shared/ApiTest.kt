/*
 * Checks how Api maps server answers, using two servers. One is the backend stub, which knows real
 * tokens. The other is a local HttpServer that replies with whatever status and body hold when the
 * request arrives, so a test sets them just before a call. Prefs run on a freshly cleared
 * SharedPreferences file, so role, shop and the upload auth flag start unset.
 */
package ru.norbetia.shared

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import backend.BackendStub
import com.russhwolf.settings.SharedPreferencesSettings
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private lateinit var stub: BackendStub
    /** A server that answers every request with [status] and [body]. */
    private var status = 200
    private var body = "{}"
    /**
     * Port 0 lets the system pick a free port, read back through address.port in fixedUrl.
     */
    private val fixed = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val b = body.toByteArray()
            // status and body are read on each request, not when the server is created.
            ex.sendResponseHeaders(status, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
    }
    private val fixedUrl get() = "http://127.0.0.1:${fixed.address.port}"

    @Before fun setUp() {
        val sp = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("api-test", 0)
        sp.edit().clear().commit()
        Prefs.init(SharedPreferencesSettings(sp))
        stub = BackendStub.start(0)
        fixed.start()
    }

    @After fun tearDown() { stub.stop(); fixed.stop(0) }

    private fun <T> call(block: suspend () -> T): T = runBlocking { block() }

    @Test fun whoamiGivesNullOn401AndThrowsOnOtherErrors() {
        // The stub answers an unknown token with 401, which whoami turns into null; the 500 must
        // instead come out as an ApiException carrying that status.
        assertNull(call { Api.whoami(stub.url(), "no-such-token") })
        status = 500
        try { call { Api.whoami(fixedUrl, "t") }; fail() } catch (e: ApiException) { assertEquals(500, e.status) }
    }

    @Test fun refreshRoleReportsOnlyARoleChangeAndSkipsBlanks() {
        Prefs.role = "master"
        // Returns true only because the role changes from master to owner; the same call again
        // returns false.
        assertTrue(call { Api.refreshRole(stub.url(), "tok-owner") })
        assertEquals("owner", Prefs.role)
        assertEquals("Север", Prefs.shop)
        assertFalse(call { Api.refreshRole(stub.url(), "tok-owner") })
        // Blank fields must not overwrite the stored role and shop.
        body = """{"barber":"","shop":"","role":""}"""
        assertFalse(call { Api.refreshRole(fixedUrl, "t") })
        assertEquals("owner", Prefs.role)
        assertEquals("Север", Prefs.shop)
        // Nothing listens on port 1, and the unreachable server gives false rather than an
        // exception.
        assertFalse(call { Api.refreshRole("http://127.0.0.1:1", "t") })
    }

    @Test fun uploadStatusMapping() {
        val bytes = ByteArray(10)
        fun upload() = call { Api.uploadChunk(fixedUrl, "t", "shift1_001.m4a", bytes) }
        // These codes throw with their status and leave the auth flag false.
        for (code in listOf(408, 429, 500)) {
            status = code
            try { upload(); fail("$code") } catch (e: ApiException) { assertEquals(code, e.status) }
            assertFalse(Prefs.uploadAuthError)
        }
        for (code in listOf(401, 403)) {
            // The flag is cleared before each call, so the assertion shows that this code set it.
            status = code; Prefs.uploadAuthError = false
            try { upload(); fail("$code") } catch (e: ApiException) { assertTrue(Prefs.uploadAuthError) }
        }
        status = 404
        // A 404 returns false and the flag is still true afterwards; the 200 below returns true
        // and clears it.
        assertFalse(upload())
        assertTrue(Prefs.uploadAuthError)
        status = 200
        assertTrue(upload())
        assertFalse(Prefs.uploadAuthError)
    }
}
