/*
 * Exception carrying a numeric status and a string code beside its message.
 */
package com.alrelia.tv.core.api

class ApiError(val status: Int, val code: String, message: String) : Exception(message)
