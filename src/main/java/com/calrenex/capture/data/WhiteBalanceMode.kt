/*
 * Defines three white-balance modes as plain enum constants with no extra data or behaviour.
 */
package com.calrenex.capture.data

enum class WhiteBalanceMode {
    OFF,
    EACH_TIME,
    PRESET,
}
