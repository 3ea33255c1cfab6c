/*
 * Releases the camera screen's resources when the composable that returned this effect leaves
 * composition.
 */
package com.calrenex.capture.ui

import android.app.Activity
import android.view.WindowManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.calrenex.capture.guidance.GuidanceAnalyzer
import com.calrenex.capture.voice.VoiceCoach
import java.util.concurrent.ExecutorService

internal class CameraDisposableEffect(
    private val activity: Activity?,
    private val voiceCoach: VoiceCoach,
    private val analyzer: GuidanceAnalyzer,
    private val cameraExecutor: ExecutorService,
    private val cameraProvider: MutableState<ProcessCameraProvider?>,
) : DisposableEffectResult {
    /**
     * Clears the keep-screen-on flag, closes the voice coach and analyzer, unbinds all camera use
     * cases, then stops the executor; the window and provider steps are skipped when those are
     * null.
     */
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        voiceCoach.close()
        analyzer.close()
        cameraProvider.value?.unbindAll()
        // shutdown lets already queued tasks finish but accepts no new ones, and it does not wait
        // for them to end.
        cameraExecutor.shutdown()
    }
}
