package com.calrenex.capture.data

data class RemoteCapture(
    val id: String,
    val imageUrl: String,
    val createdAt: String,
)
