/*
 * Normalizes names for comparison by decoding HTML entities and declares shared JSON, request
 * header and size constants. comparableName runs decodeEntities three times. decodeEntities scans
 * for '&' and passes the short name before ';' to entity. entity resolves named entities, or
 * numeric ones through entityCode.
 */
package com.alrelia.tv.core.netdisk

import kotlinx.serialization.json.Json

private val parser = Json { ignoreUnknownKeys = true }
private const val USER_AGENT = "Mozilla/5.0; Android/14; 115Life/1.0.0.1"
/**
 * 8 MiB, which is 8 * 1024 * 1024 = 8388608 bytes, kept as a Long.
 */
private const val BODY_LIMIT = 8L * 1024 * 1024
private const val CLIENT = "douyinmini"
/** Normalizes a name for comparison: decodes HTML entities up to three levels deep, drops backslashes and turns no-break spaces into spaces. */
internal fun comparableName(name: String): String {
    var decoded = name
    // Three passes undo nesting such as &amp;amp;lt; to &amp;lt; to &lt; to <.
    repeat(3) { decoded = decodeEntities(decoded) }
    return decoded.filterNot { it == '\\' }.replace('\u00A0', ' ')
}
/** Decodes one level of HTML entities; unknown or unterminated ones are kept as they are. */
private fun decodeEntities(value: String): String = buildString {
    var i = 0
    while (i < value.length) {
        if (value[i] != '&') { append(value[i]); i++; continue }
        val semi = value.indexOf(';', startIndex = i + 1)
        // Only a ';' within 12 characters after the '&' counts, so a lone '&' never swallows a
        // long stretch of text.
        val entity = if (semi in (i + 1)..(i + 12)) value.substring(i + 1, semi)
            .let(::entity) else null
        if (entity == null) { append('&'); i++ } else { appendCodePoint(entity); i = semi + 1 }
    }
}
private fun entity(value: String): Int? =
    when (value) { "amp" -> '&'; "lt" -> '<'; "gt" -> '>'; "quot" -> '"'; "apos" -> '\''; "nbsp" -> '\u00A0'; else -> null }?.code
        ?: when { value.startsWith("#x") || value.startsWith("#X") -> entityCode(value.drop(2),16); value.startsWith("#") -> entityCode(value.drop(1),10); else -> null }
/**
 * Rejects values above 0x10FFFF and surrogates, so appendCodePoint gets a valid code point; for
 * example, '#x41' gives 65.
 */
private fun entityCode(value: String, radix: Int): Int? = value.takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' || radix == 16 && (c in 'a'..'f' || c in 'A'..'F') } }?.toLongOrNull(radix)?.takeIf { it in 0..0x10FFFF && it !in 0xD800..0xDFFF }?.toInt()
