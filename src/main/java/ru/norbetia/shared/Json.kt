package ru.norbetia.shared

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** A non-2xx answer from the server. */
class ApiException(val status: Int) : Exception("HTTP $status")

private fun JsonObject.prim(key: String): JsonPrimitive? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }

fun JsonObject.str(key: String, default: String = ""): String = prim(key)?.content ?: default

fun JsonObject.int(key: String, default: Int = 0): Int = prim(key)?.doubleOrNull?.toInt() ?: default

fun JsonObject.bool(key: String, default: Boolean = false): Boolean = prim(key)?.booleanOrNull ?: default

/** The nested object, or null when absent. */
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/** The objects of an array; absent → empty. */
fun JsonObject.arr(key: String): List<JsonObject> = (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

/** Roubles with thin groups: 125000 → "125 000 ₽". */
fun money(v: Int): String = v.toString().reversed().chunked(3).joinToString(" ").reversed().replace("- ", "-") + " ₽"
