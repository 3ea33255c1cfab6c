// Stand-in for CameraX's PreviewView (androidx.camera.view), not the real library: it shows the
// stand-in camera's frame bitmap in an ImageView.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    private val frameView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init {
        addView(frameView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    val surfaceProvider = Preview.SurfaceProvider { bitmap -> post { frameView.setImageBitmap(bitmap) } }
}
