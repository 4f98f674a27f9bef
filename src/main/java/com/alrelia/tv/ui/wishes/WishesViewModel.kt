/*
 * Confirmation text for a sent wish, promising the outcome appears on this page.
 */
package com.alrelia.tv.ui.wishes

public const val WISH_SENT: String = "已收到求片，处理后会在这里告诉你"
