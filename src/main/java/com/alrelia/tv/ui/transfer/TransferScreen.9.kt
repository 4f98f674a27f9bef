package com.alrelia.tv.ui.transfer
