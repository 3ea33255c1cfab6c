/*
 * Describes a user. The role defaults to "user" and the display name to empty.
 */
package com.calrenex.capture.data

data class ApiUser(
    val id: String,
    val phone: String,
    val role: String = "user",
    val displayName: String = ""
)
