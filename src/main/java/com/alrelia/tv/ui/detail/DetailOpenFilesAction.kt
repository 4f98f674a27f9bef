/*
 * Builds a no-argument callback that asks the view model to open files for this id.
 */
package com.alrelia.tv.ui.detail

internal fun DetailOpenFilesAction(vm: DetailViewModel, id: String): () -> Unit = {
    vm.openFiles(id)
}
