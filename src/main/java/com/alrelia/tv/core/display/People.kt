/*
 * Builds the text lines for a person page from API types. roleText groups a card's credits in a
 * fixed order, and cardLine puts the media's year in front of it. personHeadline picks one label
 * for the whole page from the roles across all items and appends the item count.
 */
package com.alrelia.tv.core.display

import com.alrelia.tv.core.api.PersonItem
import com.alrelia.tv.core.api.PersonPage
import com.alrelia.tv.core.api.PersonRole

// People — display projections for the person page: pure functions over API
// types that map roles to labels.

/** The fixed order in which grouped roles are listed. */
private val ORDER = listOf("director", "creator", "cast")

/** One card's role line — every credited role grouped in a fixed
 * director → creator → cast order, joined by " · ". Director and creator
 * show only their label; an acting role shows its characters with the 饰
 * prefix, and one with no recorded character just says 演员. */
fun roleText(roles: List<PersonRole>): String =
    ORDER.mapNotNull { role ->
        val grouped = roles.filter { it.role == role }
        // Skipping absent roles keeps the join free of empty segments.
        if (grouped.isEmpty()) return@mapNotNull null
        when (role) {
            "director" -> "导演"
            "creator" -> "主创"
            else -> {
                // Empty character names are dropped. Two cast credits playing A and B give 饰 A /
                // B, while cast credits with no names give 演员.
                val chars = grouped.mapNotNull { it.character.takeIf(String::isNotEmpty) }
                if (chars.isNotEmpty()) "饰 " + chars.joinToString(" / ") else "演员"
            }
        }
    }.joinToString(" · ")

/** One card's year · role text line, skipping empty parts. */
fun cardLine(item: PersonItem): String =
    listOf(yearOf(item.media), roleText(item.roles))
        .filter { it.isNotEmpty() }
        .joinToString(" · ")

/**
 * True if any credit on any item has the given role. The headline checks cast first, so cast wins
 * over director.
 */
private fun PersonPage.hasRole(role: String) =
    items.any { item -> item.roles.any { it.role == role } }

/** The page headline line: 演员 if any acting role is present, else 导演
 * if any directing role is, else 主创, followed by the item count. */
fun personHeadline(page: PersonPage) =
    "${when {
        page.hasRole("cast") -> "演员"
        page.hasRole("director") -> "导演"
        else -> "主创"
    }} · 片库中 ${page.items.size} 部"
