/*
 * Builds the TV RequestSigner from a fixed id and a key combined from two arrays, and returns null
 * instead when the id is empty.
 */
package com.alrelia.tv.signing

import com.alrelia.tv.core.api.RequestSigner

/**
 * Request signing for TV. The key is kept masked and is unmasked by XOR when the signer is built.
 */
internal object SigningKey {
    private const val ID = "tv"
    private val MASK = ByteArray(32)
    private val MASKED = ByteArray(32)

    fun signer(): RequestSigner? {
        if (ID.isEmpty()) return null
        // Each key byte is MASK and MASKED XORed at the same index, so MASKED must be at least as
        // long as MASK or indexing throws.
        val key = ByteArray(MASK.size) { i -> (MASK[i].toInt() xor MASKED[i].toInt()).toByte() }
        return RequestSigner(ID, key)
    }
}
