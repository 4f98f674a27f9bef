package com.alrelia.tv.core.catalogue

import com.alrelia.tv.core.api.SourceFile

// Files grouped under one label ("4K", "REMUX", …). Pure data.
data class FileGroup(val label: String, val files: List<SourceFile>)
