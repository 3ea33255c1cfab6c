package com.calrenex.capture.data

enum class ProfileSex(val label: String) {
    UNSET("未填"),
    MALE("男"),
    FEMALE("女"),
}
