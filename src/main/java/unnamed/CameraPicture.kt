/*
 * Processing of a captured picture: the camera module gives the runtime and the app context whose
 * cache directory takes the file; PictureProcessor decodes the JPEG, mirrors it when asked, saves
 * it at the options' quality, resolves the host's promise with the file's uri, width and height
 * (and base64 when asked) and hands the same result to the view through ViewCallback.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Base64
import expo.modules.camera.ExpoCameraView
import expo.modules.camera.PictureOptions
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

// The host's promise for a picture.
interface PictureTarget {
    fun resolve(result: Any?)
}

class CameraModule(private val appContext: AppContext, private val runtime: Any? = null) {
    fun getRuntime(): Any? = runtime

    fun getAppContext(): AppContext = appContext
}

class ViewCallback(val kind: Int, private val view: ExpoCameraView) {
    fun invoke(result: Map<String, Any>) = view.onPictureSaved(result)
}

class PictureProcessor(
    private val imageData: ByteArray,
    private val target: PictureTarget,
    private val options: PictureOptions?,
    private val mirror: Boolean,
    @Suppress("UNUSED_PARAMETER") runtime: Any?,
    private val cacheDirectory: File,
    private val callback: ViewCallback,
) {
    fun invoke() {
        var bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
            ?: throw IOException("The picture is not an image")
        if (mirror) {
            val flip = Matrix().apply { preScale(-1f, 1f) }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, flip, false)
        }
        val file = File(cacheDirectory, "Camera").apply { mkdirs() }.let { File.createTempFile("picture", ".jpg", it) }
        val quality = ((options?.quality ?: 1.0) * 100).toInt()
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
        file.writeBytes(jpeg)
        val result = mutableMapOf<String, Any>("uri" to Uri.fromFile(file).toString(), "width" to bitmap.width, "height" to bitmap.height)
        if (options?.base64 == true) result["base64"] = Base64.encodeToString(jpeg, Base64.NO_WRAP)
        target.resolve(result)
        callback.invoke(result)
    }
}
