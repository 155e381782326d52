package ru.norbetia.shared

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object Api {
    // Short connect timeout so an unreachable host fails fast; longer
    // socket and request timeouts leave room for slow responses.
    val client = HttpClient {
        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            requestTimeoutMillis = 120_000
            socketTimeoutMillis = 60_000
        }
        // Non-2xx responses do not throw here, so every call checks the status itself. This is
        // what lets whoami see 401 and return null instead of failing inside the client.
        expectSuccess = false
    }
    private val json = Json { ignoreUnknownKeys = true }

    /** Parses a response body as a JSON object tree. */
    private fun parse(text: String): JsonObject = json.parseToJsonElement(text).jsonObject

    /** Validate token → (barber, shop, role). null on 401; throws on
     *  network/other errors (caller decides). */
    suspend fun whoami(server: String, token: String): Triple<String, String, String>? {
        val resp = client.get("$server/v1/whoami") { header("X-Auth-Token", token) }
        if (resp.status == HttpStatusCode.Unauthorized) return null
        if (!resp.status.isSuccess()) throw ApiException(resp.status.value)
        val j = parse(resp.bodyAsText())
        return Triple(j.str("barber"), j.str("shop"), j.str("role", "master"))
    }

    /** Re-sync role/barber/shop from the server. Returns false on any
     *  exception. Returns true if the role changed. */
    suspend fun refreshRole(server: String, token: String): Boolean {
        // A thrown error and a 401 both end here as false, so false covers "unchanged" as well as
        // "could not check".
        val (barber, shop, role) = (try { whoami(server, token) } catch (e: Exception) { return false })
            ?: return false
        var changed = false
        // Blank values are skipped so an empty field never overwrites stored prefs. Only a role
        // change sets the result; new barber or shop values are saved without being reported.
        if (role.isNotBlank() && role != Prefs.role) { Prefs.role = role; changed = true }
        if (barber.isNotBlank() && barber != Prefs.barber) Prefs.barber = barber
        if (shop.isNotBlank() && shop != Prefs.shop) Prefs.shop = shop
        return changed
    }

    /** Digest for the phone UI. [date] is optional; without it the server
     *  picks the day. */
    suspend fun digest(server: String, token: String, date: String? = null): JsonObject {
        val url = if (date != null) "$server/v1/digest?date=$date" else "$server/v1/digest"
        val resp = client.get(url) { header("X-Auth-Token", token) }
        if (!resp.status.isSuccess()) throw ApiException(resp.status.value)
        return parse(resp.bodyAsText())
    }

    /** Streak data from /v1/streak. */
    suspend fun streaks(server: String, token: String): JsonObject {
        val resp = client.get("$server/v1/streak") { header("X-Auth-Token", token) }
        if (!resp.status.isSuccess()) throw ApiException(resp.status.value)
        return parse(resp.bodyAsText())
    }

    /** Game data from /v1/game. */
    suspend fun game(server: String, token: String): JsonObject {
        val resp = client.get("$server/v1/game") { header("X-Auth-Token", token) }
        if (!resp.status.isSuccess()) throw ApiException(resp.status.value)
        return parse(resp.bodyAsText())
    }

    /** Posts a quiz answer and returns the server's response. */
    suspend fun lessonAnswer(server: String, token: String, lessonId: Int, option: Int): JsonObject {
        // The JSON is built by hand; both values are Ints, so they appear as bare numbers with
        // nothing to quote.
        val body = """{"lesson_id": $lessonId, "option": $option}"""
        val resp = client.post("$server/v1/lesson/answer") {
            header("X-Auth-Token", token)
            header(HttpHeaders.ContentType, "application/json")
            setBody(body)
        }
        if (!resp.status.isSuccess()) throw ApiException(resp.status.value)
        return parse(resp.bodyAsText())
    }

    /** Raw bytes of a fragment's audio. Null on a non-success status. */
    suspend fun fragmentAudio(server: String, token: String, fragmentId: Int): ByteArray? {
        val resp = client.get("$server/v1/fragment/$fragmentId") {
            header("X-Auth-Token", token)
        }
        if (!resp.status.isSuccess()) return null
        return resp.bodyAsBytes()
    }

    /** Owner summary, optionally for a date and a location. */
    suspend fun ownerSummary(server: String, token: String, date: String? = null, loc: String = ""): JsonObject {
        val q = buildList {
            if (date != null) add("date=$date")
            if (loc.isNotBlank()) add("loc=$loc")
        }
        // Parameters are joined only when present. With date D and loc L the URL is
        // "/v1/owner/summary?date=D&loc=L", with only loc it is "...?loc=L", and with neither
        // there is no "?".
        val url = "$server/v1/owner/summary" + if (q.isEmpty()) "" else "?" + q.joinToString("&")
        val resp = client.get(url) { header("X-Auth-Token", token) }
        if (!resp.status.isSuccess()) throw ApiException(resp.status.value)
        return parse(resp.bodyAsText())
    }

    /** Today screen data; `demo` asks the server for demo data. */
    suspend fun today(server: String, token: String, demo: Boolean): JsonObject {
        // The query is added only when demo is true; otherwise the plain path is used.
        val url = "$server/v1/today" + if (demo) "?demo=1" else ""
        val resp = client.get(url) { header("X-Auth-Token", token) }
        if (!resp.status.isSuccess()) throw ApiException(resp.status.value)
        return parse(resp.bodyAsText())
    }

    /** Returns true if the upload is accepted, false if the server rejected
     *  the file with a client error, throws on other statuses. */
    suspend fun uploadChunk(server: String, token: String, fileName: String, bytes: ByteArray): Boolean {
        val resp = client.post("$server/v1/upload") {
            header("X-Auth-Token", token)
            setBody(
                MultiPartFormDataContent(
                    formData {
                        append("file", bytes, Headers.build {
                            append(HttpHeaders.ContentType, "audio/mp4")
                            append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                        })
                    }
                )
            )
        }
        return when {
            resp.status.isSuccess() -> {
                // Any accepted upload clears the auth-error flag that a 401 or 403 raised earlier.
                Prefs.uploadAuthError = false
                true
            }
            // Order matters: 408 and 429 (timeout, rate limit) and 401 and 403 must be tested
            // before the 400..499 range. Otherwise they would return false and the file would
            // count as rejected instead of being retried.
            resp.status.value == 408 || resp.status.value == 429 ->
                // Transient: throw so the upload can be retried.
                throw ApiException(resp.status.value)
            resp.status.value == 401 || resp.status.value == 403 -> {
                // Token rejected: raise the persistent auth-error flag and
                // throw rather than report the file as rejected.
                Prefs.uploadAuthError = true
                throw ApiException(resp.status.value)
            }
            resp.status.value in 400..499 -> {
                // Server rejected the file outright.
                false
            }
            else -> throw ApiException(resp.status.value)
        }
    }
}
