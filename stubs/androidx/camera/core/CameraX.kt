// Stand-in for androidx.camera.core (early CameraX API), which no registry here serves. It has only
// the members that MainActivity calls. Its "sensor" is the JPEG file named by the system property
// camera.image; its preview is a fresh SurfaceTexture.
package androidx.camera.core

import android.graphics.SurfaceTexture
import android.util.Size
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

abstract class UseCase

object CameraX {
    /** Binds at once: each Preview's listener gets a new output surface. */
    fun bindToLifecycle(owner: LifecycleOwner, vararg useCases: UseCase) {
        // The owner is ignored and the use cases are never unbound, unlike CameraX, which opens
        // and closes the camera with the owner's lifecycle.
        for (preview in useCases.filterIsInstance<Preview>()) {
            val texture = SurfaceTexture(0)
            preview.config.targetResolution?.let { texture.setDefaultBufferSize(it.width, it.height) }
            preview.onPreviewOutputUpdateListener?.onUpdated(Preview.PreviewOutput(texture))
        }
    }
}

class PreviewConfig(val targetResolution: Size?) {
    class Builder {
        private var resolution: Size? = null
        fun setTargetResolution(size: Size) = apply { resolution = size }
        /** The stand-in's frames are never turned, so the rotation is not kept. */
        fun setTargetRotation(rotation: Int) = this
        fun build() = PreviewConfig(resolution)
    }
}

class Preview(val config: PreviewConfig) : UseCase() {
    class PreviewOutput(val surfaceTexture: SurfaceTexture)

    fun interface OnPreviewOutputUpdateListener {
        fun onUpdated(output: PreviewOutput)
    }

    var onPreviewOutputUpdateListener: OnPreviewOutputUpdateListener? = null
}

class ImageCaptureConfig {
    class Builder {
        fun build() = ImageCaptureConfig()
    }
}

class ImageCapture(val config: ImageCaptureConfig) : UseCase() {
    enum class ImageCaptureError { FILE_IO_ERROR }

    interface OnImageSavedListener {
        fun onImageSaved(file: File)
        fun onError(error: ImageCaptureError, message: String, exc: Throwable?)
    }

    /** Copies the camera.image JPEG into [file] on [executor], then reports to [listener]. */
    fun takePicture(file: File, executor: Executor, listener: OnImageSavedListener) = executor.execute {
        try {
            val source = System.getProperty("camera.image")
                    ?: throw IOException("No camera image: the system property camera.image is not set")
            File(source).copyTo(file, overwrite = true)
        } catch (e: IOException) {
            listener.onError(ImageCaptureError.FILE_IO_ERROR, e.message ?: "Capture failed", e)
            return@execute
        }
        listener.onImageSaved(file)
    }
}
