package com.alrelia.tv.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.graphics.Shape

// 片块作用域：Box 语义照常（委托给 box），另提供片块形状 [tileShape]。
class FocusTileScope(box: BoxScope, val tileShape: Shape) : BoxScope by box
