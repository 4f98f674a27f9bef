/*
 * Netdisk failure categories, with Other catching anything not otherwise classified.
 */
package com.alrelia.tv.core.netdisk

/** 网盘操作失败的分类。 */
enum class FailureKind {
    LoginExpired,
    Verification,
    NoSpace,
    NotShareable,
    ShareInvalid,
    Other,
}
