/*
 * Validates a transfer authorization before saving. It must be in the READY state, expire within
 * the next hour, have a numeric account and target that match, and carry a 4–64 character
 * alphanumeric share code. The first broken rule throws NetdiskException with a user-facing
 * message.
 */
package com.alrelia.tv.core.netdisk

import com.alrelia.tv.core.api.SourceFile
import com.alrelia.tv.core.api.Transfer

fun numericId(s: String): Boolean = s.isNotEmpty() && s.length <= 30 && s.all { it in '0'..'9' }
fun validatePlan(p: Transfer, account: String, selected: List<String>, now: Long): List<SourceFile> {
    if (p.state!="READY"||p.id.isEmpty()||p.id.length>128||p.expiresAt<=now||p.expiresAt>now+3600) throw NetdiskException("转存授权无效或已过期，请重新确认")
    if (p.accountId!=account || !numericId(account) || !numericId(p.targetCid)) throw NetdiskException("115 账号已变化，请重新选择保存目录")
    if (p.shareCode.length !in 4..64 || !p.shareCode.all{it in 'a'..'z'||it in 'A'..'Z'||it in '0'..'9'} || p.receiveCode.toByteArray().size>64) throw NetdiskException("分享参数无效")
    if(selected.isEmpty()||selected.size>100||p.files.size>100) throw NetdiskException("请选取 1–100 个文件或目录")
    // Returns files in selection order. A repeated or non-numeric id, or one missing from p.files,
    // fails the whole call.
    val seen=HashSet<String>(); return selected.map{id->if(!seen.add(id)||!numericId(id))throw NetdiskException("文件 ID 重复或无效");val file=p.files.firstOrNull{it.id==id}?:throw NetdiskException("选择了未授权的文件");if(!numericId(file.parentId)||file.name.isEmpty())throw NetdiskException("资源缺少文件范围，请联系管理员重新关联");file}
}
