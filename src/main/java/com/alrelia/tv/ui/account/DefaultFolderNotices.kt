package com.alrelia.tv.ui.account

/** A save or clear of the default that the store did not keep. */
const val NOT_SAVED = "没有保存成功，请重试"

/** A saved default that no longer resolves on the account. */
const val DEFAULT_MISSING = "默认转存目录找不到了"
