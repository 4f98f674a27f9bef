package com.alrelia.tv.core.update

/** User-safe update failure. Cancellation is a coroutine result, not this. */
class UpdateError(message: String) : Exception(message)
