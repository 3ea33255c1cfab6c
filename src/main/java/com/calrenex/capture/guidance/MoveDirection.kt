/*
 * Five movement hints that a GuidanceFrame can carry: CENTER plus four directions.
 */
package com.calrenex.capture.guidance

enum class MoveDirection { CENTER, UP, DOWN, LEFT, RIGHT }
