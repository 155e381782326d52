package ru.norbetia.shared.ui

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import ru.norbetia.shared.Api
import ru.norbetia.shared.ApiException
import ru.norbetia.shared.Prefs
import ru.norbetia.shared.str

sealed class ActivateError : Exception() {
    /** The server refused the code (a 4xx answer). */
    class BadCode : ActivateError()
}

object Client {
    /** Trades a connect code for (barber, token). Throws [ActivateError.BadCode] on 4xx,
     *  [ApiException] on other non-2xx answers, and the transport's exception without network. */
    suspend fun activate(code: String): Pair<String, String> {
        val resp = Api.client.post("${Prefs.serverUrl}/v1/activate") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("code", code.trim()) }.toString())
        }
        if (resp.status.value in 400..499) throw ActivateError.BadCode()
        if (!resp.status.isSuccess()) throw ApiException(resp.status.value)
        val j = Json.parseToJsonElement(resp.bodyAsText()).jsonObject
        return j.str("barber") to j.str("token")
    }
}
