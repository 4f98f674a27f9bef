package com.alrelia.tv.ui.detail

/** Tones for a badge. */
internal enum class BadgeTone { Violet, Blue, Amber, Green, Neutral }
