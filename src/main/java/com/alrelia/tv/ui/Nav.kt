package com.alrelia.tv.ui

import com.alrelia.tv.core.catalogue.LibraryFilters

// Navigation actions a page can trigger.
internal class Nav(
    val open: (Page) -> Unit,
    val close: () -> Unit,
    val signIn: () -> Unit,
    val library: (LibraryFilters) -> Unit,
)
