/*
 * Three kinds, each paired with a lowercase string tag matching its name.
 */
package com.alrelia.tv.ui.watchlist

internal enum class Kind(public val tag: String) {
  Update("update"),
  Ready("ready"),
  Waiting("waiting"),
  ;
}
