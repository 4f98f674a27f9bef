/*
 * Holds one file-private, display-ready message string for use within this file.
 */
package com.alrelia.tv.update

private const val BAD_PACKAGE = "安装包校验失败，请重新下载"
