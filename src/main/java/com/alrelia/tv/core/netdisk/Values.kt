/*
 * Provides lenient JSON readers that look up a key only when the element given is a JsonObject. A
 * missing, null or mistyped value becomes an empty string, null or false instead of throwing.
 * strictJson separately checks that every primitive in a tree is a valid JSON literal.
 */
package com.alrelia.tv.core.netdisk

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

internal fun at(e: JsonElement?, key: String): JsonElement? = (e as? JsonObject)?.get(key)

internal fun field(e: JsonElement?, key: String): String {
    val value = at(e, key) as? JsonPrimitive ?: return ""
    return when {
        value is JsonNull -> ""
        value.isString -> value.content
        // Booleans read as empty, so true never comes back as text.
        value.booleanOrNull != null -> ""
        else -> value.content
    }
}

internal fun int(e: JsonElement?, key: String): Long? {
    val value = at(e, key) as? JsonPrimitive ?: return null
    // Numeric strings such as "42" also parse, while "4.2" or an overflowing value gives null.
    return if (value is JsonNull) null else if (value.isString) value.content.toLongOrNull() else value.longOrNull
}

internal fun stateIs(e: JsonElement, value: Boolean): Boolean {
    val state = at(e, "state") as? JsonPrimitive ?: return false
    // The string "1" fails; true or 1 matches value true, and false or 0 matches value false.
    return state !is JsonNull && !state.isString && (state.booleanOrNull == value || state.longOrNull == if (value) 1L else 0L)
}

private val jsonNumber = Regex("""-?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?""")

// Accepts only primitives that are valid literals in strict JSON.
internal fun strictJson(value: JsonElement): Boolean = when (value) {
    is JsonObject -> value.values.all(::strictJson)
    is JsonArray -> value.all(::strictJson)
    is JsonNull -> true
    is JsonPrimitive -> value.isString || value.content == "true" || value.content == "false" || jsonNumber.matches(value.content)
}
