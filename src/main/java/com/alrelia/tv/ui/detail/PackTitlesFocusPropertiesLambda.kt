/*
 * Builds the focus rule for a pack title tile, calling passed anew each time the properties are
 * evaluated.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.ui.focus.FocusProperties

internal class PackTitlesFocusPropertiesLambda(private val passed: () -> Boolean) : Function1<FocusProperties, Unit> {
  override fun invoke(properties: FocusProperties) {
    // A title can only take focus while the pack has not been passed.
    properties.canFocus = !passed();
  }
}
