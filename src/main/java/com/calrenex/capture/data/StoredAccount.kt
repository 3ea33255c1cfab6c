package com.calrenex.capture.data

/**
 * The signed-in session as AccountStore keeps it. Role is "user", "doctor", "admin" or "guest".
 */
data class StoredAccount(
    val userId: String,
    val phone: String,
    val accessToken: String,
    val role: String,
    val displayName: String,
) {
    val isGuest: Boolean get() = role == "guest"
    val isDoctor: Boolean get() = role == "doctor"
    val userName: String get() = displayName.ifBlank { phone }

    /** A guest session's id, handed to register so the server can carry its data over. */
    val sessionId: String? get() = userId.takeIf { isGuest }

    fun roleLabel(): String = when {
        isDoctor -> "医生"
        isGuest -> "匿名"
        role == "admin" -> "管理员"
        else -> "用户"
    }
}
