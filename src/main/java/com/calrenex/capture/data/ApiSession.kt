/*
 * Pairs an access token with the user it belongs to.
 */
package com.calrenex.capture.data

data class ApiSession(
    val accessToken: String,
    val user: ApiUser
)
