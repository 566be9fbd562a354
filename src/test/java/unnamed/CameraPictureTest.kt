/*
 * Runs printCameraPicture on a small red JPEG and checks that the target and the view get the same
 * result, that its file lies in the cache directory and decodes to the reported size, and that
 * base64 was added.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import expo.modules.camera.ExpoCameraView
import expo.modules.camera.PictureOptions
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CameraPictureTest {
    @Test
    fun savedPictureReachesTheTargetAndTheView() {
        val context = RuntimeEnvironment.getApplication()
        val picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val jpeg = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        var resolved: Any? = null
        var saved: Map<String, Any>? = null
        val target = object : PictureTarget {
            override fun resolve(result: Any?) {
                resolved = result
            }
        }
        runBlocking {
            // Quality 0.8 saves at 80; with no mirroring the 40 by 30 size stays as it was.
            printCameraPicture(jpeg, target, PictureOptions(0.8, base64 = true), CameraModule(AppContext(context)), ExpoCameraView { saved = it })
        }
        // Same object, not just equal maps: the processor hands one map to both.
        assertSame(resolved, saved)
        val file = Uri.parse(saved!!["uri"] as String).path!!
        // The uri is a file uri, so its path is the saved file's path.
        assertTrue(file.startsWith(context.cacheDir.path))
        val decoded = BitmapFactory.decodeFile(file)
        assertEquals(listOf(40, 30, 40, 30), listOf(decoded.width, decoded.height, saved!!["width"], saved!!["height"]))
        assertTrue((saved!!["base64"] as String).isNotEmpty())
    }
}
