package com.alrelia.tv.ui

import androidx.compose.ui.input.key.Key

// Last key seen by the tab bar and the tab it belongs to.
internal class BarState { var key: Key? = null; var tab: Tab? = null }
