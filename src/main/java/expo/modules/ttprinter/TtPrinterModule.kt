/*
 * Turns a JSON receipt description into a bitmap and sends it to a Bluetooth printer, and exposes
 * this to JavaScript as the TtPrinter module. printImage calls render, which runs layoutDocument
 * twice: once to measure the height and once to draw. It then takes one of two paths. For mode
 * "cat", catBytes wraps each thresholded row in a checksummed packet and sendBle writes the
 * packets over BLE. For any other mode, rasterBytes emits blocked raster rows and sendClassic
 * writes them to an RFCOMM socket. Each send opens its own connection and releases it in a finally
 * block, while print passes caller-supplied bytes to sendBle unchanged.
 */
package expo.modules.ttprinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.util.Base64
import io.github.expo.modules.v2.Module
import io.github.expo.modules.v2.args.Trampoline
import io.github.expo.modules.v2.async.PromiseHandle
import io.github.expo.modules.v2.modules.ModuleBuilder
import io.github.expo.modules.v2.react.getAndroidContext
import io.github.expo.modules.v2.types.AnyType
import io.github.expo.modules.v2.types.CommonDescriptors
import io.github.expo.modules.v2.types.TypeDescriptor
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

class TtPrinterModule : Module() {
    /**
     * UUID used by sendClassic to open the RFCOMM socket.
     */
    @JvmField val serviceUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    // CRC-8 lookup table (polynomial 0x07)
    @JvmField val crcTable = IntArray(256).also { t ->
        for (i in 0..255) { var c = i; for (k in 0 until 8) c = if (c and 0x80 != 0) (c shl 1) and 0xFF xor 0x07 else (c shl 1) and 0xFF; t[i] = c }
    }

    // Lays out the document; draws it when a canvas is given and returns the needed height
    private fun layoutDocument(doc: JSONObject, canvas: Canvas?): Int {
        // Positions are in pixels, with the document width also used as the bitmap width. y is the
        // running top of the next item, and the returned height is its final value plus 4.
        val width = doc.getInt("width").toFloat(); val padding = 4f
        val items = doc.getJSONArray("items"); var y = 6f
        fun wrap(s: String, paint: Paint, maxW: Float): List<String> {
            // Text that is empty after trimming yields no lines, so a "text" item with blank text
            // adds no height.
            val words = s.trim().split(Regex("\\s+"))
            val lines = mutableListOf<String>(); var cur = ""
            for (w in words) {
                val trial = if (cur.isEmpty()) w else "$cur $w"
                if (paint.measureText(trial) <= maxW) cur = trial
                else { if (cur.isNotEmpty()) lines.add(cur); var test = w
                    // A word wider than the line is cut into pieces with breakText, and at least
                    // one character is taken per piece so the loop always makes progress. The
                    // remainder becomes cur, so later words can still join it on the same line.
                    while (paint.measureText(test) > maxW && test.length > 1) { val cut = paint.breakText(test, true, maxW, null).coerceAtLeast(1); lines.add(test.substring(0,cut)); test = test.substring(cut) }
                    cur = test }
            }
            if (cur.isNotEmpty()) lines.add(cur); return lines
        }
        // Item types not listed in the when are skipped without error and add no height.
        for (i in 0 until items.length()) {
            val it = items.getJSONObject(i)
            when (it.getString("type")) {
                "text" -> { val sz = it.optDouble("size", 22.0).toFloat(); val bold = it.optBoolean("bold"); val align = it.optString("align", "left")
                    val paint = Paint().apply { isAntiAlias=true; color=Color.BLACK; textSize=sz; typeface=Typeface.create(Typeface.DEFAULT, if(bold) Typeface.BOLD else Typeface.NORMAL) }
                    val txt = it.getString("text"); val maxW = width - padding*2
                    val lines = wrap(txt, paint, maxW)
                    // Example: with width 384 and a 100 px line, center gives x = 142 and right
                    // gives x = 280, while left is always 4.
                    for (ln in lines) { val w = paint.measureText(ln); val x = when { align == "center" -> (width-w)/2f; align == "right" -> width-padding-w; else -> padding }
                        // ascent is negative, so y - ascent puts the top of the glyphs at y. The
                        // same y arithmetic runs with a null canvas, which is what keeps the
                        // measuring pass and the drawing pass in step.
                        canvas?.drawText(ln, x, y - paint.ascent(), paint); y += paint.fontSpacing }
                }
                "lr" -> { val sz = it.optDouble("size", 22.0).toFloat(); val bold = it.optBoolean("bold")
                    val paint = Paint().apply { isAntiAlias=true; color=Color.BLACK; textSize=sz; typeface=Typeface.create(Typeface.DEFAULT, if(bold) Typeface.BOLD else Typeface.NORMAL) }
                    val r = it.getString("right"); val rw = paint.measureText(r); val l = it.getString("left")
                    // The right text is drawn only once, on the first line of the row. The left
                    // text wraps into the space left over after the right text and a 12 px gap.
                    canvas?.drawText(r, width-padding-rw, y - paint.ascent(), paint)
                    val available = width - padding*2 - rw - 12f
                    // ifEmpty makes sure the row advances by at least one line, even when the left
                    // text is blank.
                    val lines = wrap(l, paint, available).ifEmpty { listOf("") }
                    for (ln in lines) { canvas?.drawText(ln, padding, y - paint.ascent(), paint); y += paint.fontSpacing }
                }
                "rule" -> { y += 6f; val paint = Paint().apply { color=Color.BLACK; strokeWidth=2f }
                    // Draws dashes 8 px long every 14 px, and clips the last dash at the right
                    // padding.
                    var x = padding; while (x < width - padding) { canvas?.drawLine(x, y, min(x+8f, width-padding), y, paint); x += 14f }
                    y += 8f
                }
                "gap" -> y += it.getInt("height").toFloat()
                "bars" -> { val bits = it.getString("bits"); val h = it.getInt("height").toFloat(); val barsWidth = width - padding*2 - 16f
                    // Example: width 384 with 95 bits gives barsWidth 360 and barW 3 (from 3.78
                    // truncated). The bars span 285 px, starting at x0 = 49.5.
                    val barW = max(1, (barsWidth / bits.length).toInt()); var x0 = (width - bits.length * barW)/2f
                    if (canvas != null) { val paint = Paint().apply { color = Color.BLACK; style = Paint.Style.FILL }
                        for ((i,ch) in bits.withIndex()) if (ch=='1') canvas.drawRect(x0+i*barW, y, x0+(i+1)*barW, y+h, paint) }
                    y += h
                }
            }
        }
        // The extra 4 px is bottom margin, and render clamps this value into 8..20000.
        return (y + 4f).toInt()
    }

    /**
     * Returns null when the service or adapter is absent. pairedDevices and scanPrinters use this
     * so they fail soft.
     */
    private fun adapter(): BluetoothAdapter? =
        (getAndroidContext().getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * The send paths use this variant instead, so a disabled radio becomes an error rather than a
     * null.
     */
    private fun bluetoothAdapter(): BluetoothAdapter =
        adapter()?.takeIf { it.isEnabled } ?: error("Bluetooth is off")

    // Frames a command: 0x51 0x78, command, 0, length, 0, payload, CRC-8, 0xFF
    private fun buildPacket(mode: Int, imagePayload: ByteArray): ByteArray {
        // The CRC covers only the payload and starts at 0, so an empty payload has CRC 0.
        // crcTable[1] is 0x07: seven shifts bring 1 to 0x80, and the eighth overflows and XORs in
        // 0x07.
        var crc = 0
        for (b in imagePayload) crc = crcTable[(crc xor (b.toInt() and 0xFF)) and 0xFF]
        val out = ByteArrayOutputStream()
        // The length is written as a single byte. A 48-byte row therefore stores 0x30, and the
        // whole packet is 6 + 48 + 2 = 56 bytes.
        out.write(byteArrayOf(
            0x51.toByte(), 0x78.toByte(), mode.toByte(), 0x00.toByte(),
            imagePayload.size.toByte(), 0x00.toByte()
        ))
        out.write(imagePayload); out.write(crc); out.write(0xFF); return out.toByteArray()
    }

    private fun findPrintCharacteristic(gatt: BluetoothGatt): BluetoothGattCharacteristic? {
        // Requires that service discovery has already completed, which sendBle checks before
        // calling this.
        val all = gatt.services.flatMap { it.characteristics }
        // Mask 0x0C selects characteristics with PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE. The
        // two named UUID prefixes are tried in turn before any writable characteristic outside the
        // 00002a prefix.
        return all.firstOrNull { it.uuid.toString().lowercase().startsWith("0000ae01") && (it.properties and 0x0C)!=0 }
            ?: all.firstOrNull { it.uuid.toString().lowercase().startsWith("0000ff02") && (it.properties and 0x0C)!=0 }
            ?: all.firstOrNull { (it.properties and 0x0C)!=0 && !it.uuid.toString().lowercase().startsWith("00002a") }
    }
    // One BooleanArray per pixel row, true where the pixel is dark
    private fun rows(bm: Bitmap): ArrayList<BooleanArray> { val pixels=IntArray(bm.width); val out=ArrayList<BooleanArray>(bm.height)
        for (y in 0 until bm.height) { bm.getPixels(pixels,0,bm.width,0,y,bm.width,1); val r=BooleanArray(bm.width)
            // Dark means the RGB average is below 150, and alpha is ignored. render paints the
            // background white first, so transparent areas count as light.
            for (x in 0 until bm.width) { val p=pixels[x]; val lum=((p shr 16 and 0xFF)+(p shr 8 and 0xFF)+(p and 0xFF))/3; r[x]= lum<150 }
            out.add(r) }; return out }

    internal fun render(doc: JSONObject): Bitmap {
        // The first pass only measures, and the bitmap is then sized to the result.
        val bitmap = Bitmap.createBitmap(doc.getInt("width"), layoutDocument(doc, null).coerceIn(8, 20000), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        layoutDocument(doc, canvas)
        return bitmap
    }

    /**
     * The output is one continuous stream of 8-byte-overhead packets: seven empty command packets,
     * one packet per pixel row, then three empty command packets.
     */
    internal fun catBytes(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(buildPacket(163, byteArrayOf()))
        out.write(buildPacket(164, byteArrayOf()))
        out.write(buildPacket(175, byteArrayOf()))
        out.write(buildPacket(190, byteArrayOf()))
        out.write(buildPacket(189, byteArrayOf()))
        out.write(buildPacket(169, byteArrayOf()))
        out.write(buildPacket(166, byteArrayOf()))
        for (row in rows(bitmap)) {
            // 384 dots per line, least significant bit first
            val line = ByteArray(48)
            for (i in 0 until min(384, row.size)) {
                // Pixel 10, for example, sets bit 2 of byte 1 (0x04). Pixels beyond 384 are
                // dropped, and a narrower bitmap leaves the remaining bits as zero.
                if (row[i]) line[i / 8] = (line[i / 8].toInt() or (1 shl (i % 8))).toByte()
            }
            out.write(buildPacket(162, line))
        }
        out.write(buildPacket(161, byteArrayOf()))
        out.write(buildPacket(166, byteArrayOf()))
        out.write(buildPacket(163, byteArrayOf()))
        return out.toByteArray()
    }

    internal fun rasterBytes(bitmap: Bitmap): ByteArray {
        // Rounds up, so width 384 gives 48 bytes and width 385 gives 49.
        val bytesPerRow = (bitmap.width + 7) / 8
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1B, 0x40))
        val rows = rows(bitmap)
        var start = 0
        // Rows are sent in blocks of at most 128
        while (start < rows.size) {
            val count = min(128, rows.size - start)
            // The row width in bytes and the row count are each written low byte first. Example:
            // 300 rows are sent as blocks of 128, 128 and 44.
            out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00, bytesPerRow.toByte(), (bytesPerRow shr 8).toByte(),
                count.toByte(), (count shr 8).toByte()))
            val end = start + count
            for (r in start until end) {
                val row = rows[r]
                for (b in 0 until bytesPerRow) {
                    var value = 0
                    for (bit in 0 until 8) {
                        val x = b * 8 + bit
                        // The bit order is most significant first, the opposite of catBytes.
                        // Padding bits past the width stay 0.
                        if (x < row.size && row[x]) value = value or (128 shr bit)
                    }
                    out.write(value)
                }
            }
            start = end
        }
        // Trailer sent once, after all blocks.
        out.write(byteArrayOf(0x1B, 0x64, 0x04))
        return out.toByteArray()
    }

    /**
     * The suppression covers the pre-Android 13 writeCharacteristic path, which sets
     * characteristic.value.
     */
    @Suppress("DEPRECATION")
    internal suspend fun sendBle(address: String, data: ByteArray) {
        val device = bluetoothAdapter().getRemoteDevice(address)
        val connected = CompletableDeferred<Boolean>()
        // Each deferred is completed from GATT callbacks. Only the first completion counts, so a
        // disconnect after connecting does not change connected.
        val servicesDiscovered = CompletableDeferred<Boolean>()
        val mtuChanged = CompletableDeferred<Int>()
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED) connected.complete(true)
                else if (newState == BluetoothProfile.STATE_DISCONNECTED) connected.complete(false)
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                servicesDiscovered.complete(status == BluetoothGatt.GATT_SUCCESS)
            }

            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                mtuChanged.complete(mtu)
            }
        }
        // autoConnect is false and LE transport is forced. A null return fails before the try, so
        // there is nothing to close.
        val gatt = device.connectGatt(getAndroidContext(), false, callback, BluetoothDevice.TRANSPORT_LE)
            ?: error("Printer not reachable: is it on?")
        try {
            // Catching Exception also turns the timeout into false.
            val isConnected = try { withTimeout(12000L) { connected.await() } } catch (e: Exception) { false }
            if (!isConnected) throw IllegalStateException("Printer not reachable: is it on and close to the phone?")
            var mtu = 23
            // If the MTU request or its callback fails, the default of 23 is kept. onMtuChanged
            // records the MTU whatever its status.
            if (gatt.requestMtu(200)) {
                mtu = try { withTimeout(3000L) { mtuChanged.await() } } catch (e: Exception) { 23 }
            }
            val ready = gatt.discoverServices() &&
                try { withTimeout(10000L) { servicesDiscovered.await() } } catch (e: Exception) { false }
            if (!ready) throw IllegalStateException("Couldn't talk to the printer, try again")
            val characteristic = findPrintCharacteristic(gatt)
                ?: throw IllegalStateException("This printer type is not supported (no print channel)")
            val noResponse = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
            val writeType = if (noResponse) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            // Each chunk leaves 3 bytes for ATT overhead, clamped to 20..180. Example: an MTU of
            // 200 gives 197, clamped to 180, and an MTU of 23 gives 20.
            val chunkSize = (mtu - 3).coerceIn(20, 180)
            var offset = 0
            while (offset < data.size) {
                val chunk = data.copyOfRange(offset, min(offset + chunkSize, data.size))
                var retries = 0
                // Retry while the stack is busy with the previous write
                while (true) {
                    // Android 13 and later use the overload that takes the bytes and returns a
                    // status code. Older versions mutate the characteristic and get a boolean
                    // back.
                    val written = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        gatt.writeCharacteristic(characteristic, chunk, writeType) == BluetoothStatusCodes.SUCCESS
                    } else {
                        characteristic.writeType = writeType
                        characteristic.value = chunk
                        gatt.writeCharacteristic(characteristic)
                    }
                    if (written) break
                    retries++
                    if (retries > 100) throw IllegalStateException("Printer stopped taking data, try again")
                    // 100 retries of 10 ms give about one second of waiting per chunk before
                    // failing.
                    delay(10L)
                }
                offset += chunk.size
                // Pacing between chunks is shorter for write-without-response characteristics.
                delay(if (noResponse) 12L else 25L)
            }
            // Waits 1.5 s after the last chunk before the finally block disconnects.
            delay(1500L)
        } finally {
            try { gatt.disconnect() } catch (e: Exception) {}
            // NonCancellable lets the 200 ms pause between disconnect and close still run when the
            // caller's coroutine was cancelled.
            withContext(NonCancellable) { delay(200L) }
            try { gatt.close() } catch (e: Exception) {}
        }
    }

    internal suspend fun sendClassic(address: String, data: ByteArray, chunkSize: Int, chunkDelayMs: Long) {
        val adapter = bluetoothAdapter()
        val device = adapter.getRemoteDevice(address)
        // Stops any ongoing discovery before connect, as the Android Bluetooth API recommends for
        // RFCOMM connections.
        try { adapter.cancelDiscovery() } catch (e: Exception) {}
        val socket = device.createRfcommSocketToServiceRecord(serviceUuid)
        try {
            try {
                // connect and write block, which is why callers run this on Dispatchers.IO.
                socket.connect()
                val out = socket.outputStream
                var offset = 0
                while (offset < data.size) {
                    // Example: 5000 bytes with a chunk size of 512 are written as nine chunks of
                    // 512 and one of 392, each flushed and followed by a delay.
                    val count = min(chunkSize, data.size - offset)
                    out.write(data, offset, count)
                    out.flush()
                    offset += count
                    delay(chunkDelayMs)
                }
                delay(600L)
            } catch (e: Exception) {
                // Any failure, including a write failure after connecting, is reported with this
                // message plus the original message.
                throw IllegalStateException("Printer not reachable: is it on and paired? (${e.message})")
            }
        } finally {
            try { socket.close() } catch (e: Exception) {}
        }
    }

    /**
     * Each registration names a JS function, its argument and return types, and the trampoline
     * method that serves it. The returned string is the module name.
     */
    override fun `define$ExpoModulesV2`(builder: ModuleBuilder): String {
        val string = CommonDescriptors.STRING
        builder.function("pairedDevices", emptyArray(), AnyType(string, false),
            "pairedDevices__trampoline\$ExpoModulesV2", true)
        builder.function("scanPrinters", arrayOf(AnyType(TypeDescriptor.Int, false)),
            AnyType(string, false), "scanPrinters__trampoline\$ExpoModulesV2", true)
        builder.function("print", arrayOf(AnyType(string, true), AnyType(string, true)),
            AnyType(TypeDescriptor.Simple(Unit::class.java, false), false), "print__trampoline\$ExpoModulesV2",
            true)
        builder.function("printImage",
            arrayOf(AnyType(string, true), AnyType(string, true), AnyType(string, true)),
            AnyType(TypeDescriptor.Simple(Unit::class.java, false), false),
            "printImage__trampoline\$ExpoModulesV2", true)
        return "TtPrinter"
    }

    suspend fun pairedDevices(): String = withContext(Dispatchers.IO) {
        val devices = JSONArray()
        // A missing adapter yields "[]". Devices without a name are listed as "Unnamed".
        adapter()?.bondedDevices?.forEach {
            devices.put(JSONObject().put("name", it.name ?: "Unnamed").put("address", it.address))
        }
        devices.toString()
    }

    fun `pairedDevices__trampoline$ExpoModulesV2`(handle: PromiseHandle) {
        handle.launch(CommonDescriptors.STRING, false) { pairedDevices() }
    }

    suspend fun print(address: String?, base64: String?) {
        withContext(Dispatchers.IO) {
            // A null address becomes an empty string, which getRemoteDevice rejects as an invalid
            // address. A null base64 decodes to an empty array, so the printer is connected to but
            // nothing is written.
            sendBle(address.orEmpty(), Base64.decode(base64.orEmpty(), Base64.DEFAULT))
        }
    }

    suspend fun printImage(address: String?, docJson: String?, mode: String?) {
        withContext(Dispatchers.IO) {
            // A null docJson becomes an empty string, which JSONObject rejects before any
            // Bluetooth work starts.
            val bitmap = render(JSONObject(docJson.orEmpty()))
            // Only the exact mode "cat" uses BLE. Any other value, including null, goes to the
            // classic raster path with 512-byte chunks and 20 ms gaps.
            if (mode == "cat") sendBle(address.orEmpty(), catBytes(bitmap))
            else sendClassic(address.orEmpty(), rasterBytes(bitmap), 512, 20L)
        }
    }

    fun `printImage__trampoline$ExpoModulesV2`(args: Int, handle: PromiseHandle) {
        val arguments = Trampoline.arguments(args)
        var address: String? = null
        var docJson: String? = null
        var mode: String? = null
        // Arguments are read in the order print and printImage declare them. finish runs in the
        // finally block, so the argument buffer is released even if a read throws.
        try {
            address = arguments.nextString()
            docJson = arguments.nextString()
            mode = arguments.nextString()
        } finally {
            arguments.finish()
        }
        // The suspend call runs inside the launched coroutine, and the promise is settled with a
        // Unit result.
        handle.launch(UNIT_DESCRIPTOR, false) { printImage(address, docJson, mode) }
    }

    fun `print__trampoline$ExpoModulesV2`(args: Int, handle: PromiseHandle) {
        val arguments = Trampoline.arguments(args)
        var address: String? = null
        var base64: String? = null
        try {
            address = arguments.nextString()
            base64 = arguments.nextString()
        } finally {
            arguments.finish()
        }
        // Same pattern as the printImage trampoline, but with two string arguments.
        handle.launch(UNIT_DESCRIPTOR, false) { print(address, base64) }
    }

    suspend fun scanPrinters(ms: Int): String = withContext(Dispatchers.IO) {
        val found = JSONArray()
        val seen = HashSet<String>()
        val scanner = adapter()?.bluetoothLeScanner
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device
                // Scan results arrive on a Bluetooth callback thread, so seen is also used as the
                // lock for found. Devices are deduplicated by address.
                synchronized(seen) {
                    if (seen.add(device.address)) {
                        found.put(JSONObject().put("name", device.name ?: "Unnamed").put("address", device.address))
                    }
                }
            }
        }
        // With no scanner (no adapter, or Bluetooth off) the call still waits ms and then returns
        // "[]".
        scanner?.startScan(callback)
        // stopScan is in finally so the scan is stopped even if the wait is cancelled.
        try { delay(ms.toLong()) } finally { scanner?.stopScan(callback) }
        synchronized(seen) { found.toString() }
    }

    fun `scanPrinters__trampoline$ExpoModulesV2`(ms: Int, handle: PromiseHandle) {
        handle.launch(CommonDescriptors.STRING, false) { scanPrinters(ms) }
    }

    companion object {
        /**
         * Shared by the print and printImage trampolines as their Unit result type.
         */
        @JvmField val UNIT_DESCRIPTOR = TypeDescriptor.Simple(Unit::class.java, false)
    }
}
