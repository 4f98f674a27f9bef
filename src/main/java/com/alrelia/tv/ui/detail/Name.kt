package com.alrelia.tv.ui.detail

/** A piece of a row's name, with its alternation flag. */
internal data class Name(val text: String, val odd: Boolean)
