/*
 * Describes a transfer record decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * properties; only id and state must be present. The reportPending flag is transient, so it is
 * never read from or written to JSON and falls back to false after decoding.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Transfer(
    val id: String,
    @SerialName("resource_id") val resourceId: String = "",
    @SerialName("account_id") val accountId: String = "",
    @SerialName("target_cid") val targetCid: String = "",
    val state: String,
    val files: List<SourceFile> = emptyList(),
    @SerialName("share_code") val shareCode: String = "",
    @SerialName("receive_code") val receiveCode: String = "",
    @SerialName("expires_at") val expiresAt: Long = 0,
    @SerialName("created_at") val createdAt: Long = 0,
    val detail: String = "",
    val report: TransferReport? = null,
    val media: TransferMedia? = null,
    val version: VersionFacts? = null,
    @Transient val reportPending: Boolean = false,
) {
    /**
     * Prints only id and state, so share and receive codes and file lists never appear in the
     * string form.
     */
    override fun toString(): String = "Transfer(id=$id, state=$state)"
}
