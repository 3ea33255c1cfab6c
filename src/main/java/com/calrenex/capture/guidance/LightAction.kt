/*
 * Enumerates the three light actions that a GuidanceFrame can carry.
 */
package com.calrenex.capture.guidance

enum class LightAction { KEEP, TURN_ON, TURN_OFF }
