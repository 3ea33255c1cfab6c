/*
 * Declares a top-level constant giving the number of white-balance presets, here four.
 */
package com.calrenex.capture.data

const val WHITE_BALANCE_PRESET_COUNT = 4
