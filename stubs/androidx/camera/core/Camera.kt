// Stand-in for CameraX (androidx.camera.core), not the real library: no real camera. The torch is
// only recorded; the flash unit is reported from the system property calrenex.camera.flash
// (default true).
package androidx.camera.core

class Camera internal constructor() {
    val cameraControl = CameraControl()
    val cameraInfo = CameraInfo()
}

class CameraControl internal constructor() {
    /** The torch state last asked for. */
    @Volatile
    var torchEnabled = false
        private set

    fun enableTorch(torch: Boolean) {
        torchEnabled = torch
    }
}

class CameraInfo internal constructor() {
    fun hasFlashUnit(): Boolean = System.getProperty("calrenex.camera.flash") != "false"
}

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
