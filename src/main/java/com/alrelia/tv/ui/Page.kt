/*
 * Enumerates every screen that can be opened, as a sealed set so exhaustive when-expressions must
 * handle each case.
 */
package com.alrelia.tv.ui

import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.Resource

sealed interface Page {
    data object Wishes : Page
    data class Netdisk(val autoStart: Boolean) : Page
    data object Reports : Page
    data class Records(val reportId: String? = null) : Page
    data object SignIn : Page
    data object DefaultFolder : Page
    data object Vip : Page
    data class Detail(val id: String) : Page

    /**
     * Carries full detail and resource objects rather than ids, plus an optional season.
     */
    data class Transfer(val detail: MediaDetail, val resource: Resource, val season: Int?) : Page
    data class Person(val id: Long) : Page
}
