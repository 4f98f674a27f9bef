/*
 * An empty composable row content that draws nothing.
 */
package com.alrelia.tv.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val folderBrowserLambda1: @Composable RowScope.() -> Unit = {
}
