/*
 * Outcomes of an install: aborted, blocked pending permission, or failed with a message.
 */
package com.alrelia.tv.update

sealed interface InstallResult {
    data object Aborted : InstallResult
    data object NeedsPermission : InstallResult
    data class Failed(val message: String) : InstallResult
}
