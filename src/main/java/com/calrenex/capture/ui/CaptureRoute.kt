/*
 * Names where a capture comes from: a source chooser, the camera, or the gallery.
 */
package com.calrenex.capture.ui

internal enum class CaptureRoute {
    CHOOSE_SOURCE,
    CAMERA,
    GALLERY,
}
