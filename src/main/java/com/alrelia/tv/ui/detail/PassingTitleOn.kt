/*
 * Returns a bound reference to passing's on, which callers can invoke later without holding
 * passing.
 */
package com.alrelia.tv.ui.detail

internal fun PassingTitleOn(passing: PassingTitles): () -> Boolean = passing::on
