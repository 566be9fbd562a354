/*
 * Runs camera picture processing on the IO dispatcher, and renders printer JSON into a bitmap that
 * is encoded and sent over one of two transports.
 */
package unnamed

import expo.modules.camera.ExpoCameraView
import expo.modules.camera.PictureOptions
import expo.modules.ttprinter.TtPrinterModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun printCameraPicture(
    realImage: ByteArray, promise: PictureTarget, options: PictureOptions?,
    module: CameraModule, view: ExpoCameraView,
) {
    val processor = PictureProcessor(
        realImage,
        promise,
        options,
        false,
        module.getRuntime(),
        module.getAppContext().cacheDirectory,
        ViewCallback(7, view),
    )
    withContext(Dispatchers.IO) { processor.invoke() }
}

suspend fun printTtJson(self: TtPrinterModule, data: String, txId: String?, deviceId: String) {
    val bm = self.render(JSONObject(data))
    try {
        // Only txId "cat" picks the cat encoding and BLE; null or any other id uses raster bytes
        // over classic.
        val bytes = if (txId == "cat"){
            self.catBytes(bm)
        } else {
            self.rasterBytes(bm)
        }

        if (txId == "cat") {
            self.sendBle(deviceId, bytes)
        } else  {
            self.sendClassic(deviceId, bytes, 256, 30)
        }
    } finally {
        // Malformed JSON throws before the try, so recycle runs only once a bitmap exists, even if
        // encoding or sending fails.
        bm.recycle()
    }
}
