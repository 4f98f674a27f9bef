/*
 * Wraps a transfer request in a no-argument callback. The season is read from the State only when
 * the callback runs, so it sends whichever season is current then.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.runtime.State
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.Resource

internal fun DetailTransferAction(
    onTransfer: (MediaDetail, Resource, Int) -> Unit,
    detail: MediaDetail,
    row: VersionRow,
    season: State<Int>,
): () -> Unit = {
    onTransfer(detail, row.resource, season.value)
}
