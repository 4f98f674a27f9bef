/*
 * Opens one pack title by passing its MediaRef id to onOpen.
 */
package com.alrelia.tv.ui.detail

import com.alrelia.tv.core.api.MediaRef

internal class PackTitlesOpenAction(private val onOpen: (String) -> Unit, private val ref: MediaRef) : Function0<Unit> {
  override fun invoke() {
    onOpen(ref.id);
  }
}
