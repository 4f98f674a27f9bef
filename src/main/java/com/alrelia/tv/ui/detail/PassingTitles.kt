/*
 * Holds one mutable flag, shared by callers holding the same instance.
 */
package com.alrelia.tv.ui.detail

/** Shared on/off flag; [on] starts false. */
internal class PassingTitles {
    var on = false
}
