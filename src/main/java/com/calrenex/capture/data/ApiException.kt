/*
 * Exception carrying a numeric status code alongside its message text.
 */
package com.calrenex.capture.data

class ApiException(val statusCode: Int, override val message: String) : Exception(message)
