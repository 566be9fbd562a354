/*
 * Drives TtPrinterModule through ModuleHost.call by module and function name, with FakePrinter at
 * the far end, and checks the JSON device lists, the bytes each transport receives, the error
 * messages, and that cancelled sends and scans release the radio. JUnit makes a new instance for
 * each test, so every test gets a fresh host and module, loaded before it runs.
 */
package expo.modules.ttprinter

import android.bluetooth.le.ScanResult
import android.util.Base64
import io.github.expo.modules.v2.ModuleHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// A receipt taller than one raster block, with bold centred text at the top
const val RECEIPT = """{"width":384,"items":[
  {"type":"text","text":"RECEIPT","size":40,"bold":true,"align":"center"},
  {"type":"lr","left":"Coffee","right":"2.50"},
  {"type":"rule"},{"type":"gap","height":120},{"type":"bars","bits":"1011001110001","height":30}]}"""

@RunWith(RobolectricTestRunner::class)
class TtPrinterModuleTest {
    private val host = ModuleHost(RuntimeEnvironment.getApplication())
    private val module = TtPrinterModule()

    @Before
    fun load() {
        // load returns the module's name, the first argument of every host.call below.
        assertEquals("TtPrinter", host.load(module))
    }

    // The top row is blank paper and the title's dark pixels lie in the first 40 rows
    private fun hasDarkPixels(rows: List<BooleanArray>) = rows[0].none { it } && rows.take(40).any { row -> row.any { it } }

    @Test
    fun listsPairedAndScannedDevicesOnce() {
        val named = FakePrinter("AA:BB:CC:DD:EE:01", "Cat")
        // A null name: both lists must report this device as Unnamed.
        val unnamed = FakePrinter("AA:BB:CC:DD:EE:02", null)
        shadowOf(named.adapter).setBondedDevices(setOf(named.device, unnamed.device))
        val paired = JSONArray(host.call("TtPrinter", "pairedDevices") as String)
        // Compared as a set, so the order the devices are listed in does not matter.
        assertEquals(setOf("Cat/AA:BB:CC:DD:EE:01", "Unnamed/AA:BB:CC:DD:EE:02"),
            (0 until 2).map { paired.getJSONObject(it).let { d -> d.getString("name") + "/" + d.getString("address") } }.toSet())

        val scanner = shadowOf(named.adapter.bluetoothLeScanner)
        @Suppress("DEPRECATION")
        listOf(named to -40, named to -45, unnamed to -60).forEach { (p, rssi) -> scanner.addScanResult(ScanResult(p.device, null, rssi, 0L)) }
        val found = JSONArray(host.call("TtPrinter", "scanPrinters", 20) as String)
        assertEquals(2, found.length())
        assertEquals("Unnamed", (0 until 2).map { found.getJSONObject(it) }.first { it.getString("address").endsWith("02") }.getString("name"))
    }

    @Test
    fun printSendsTheDecodedBytes() {
        val printer = FakePrinter("AA:BB:CC:DD:EE:FF")
        // Multiplying by 7 wraps past 255, so the 500 bytes cover many values; with no transport
        // argument they must arrive over BLE byte for byte.
        val bytes = ByteArray(500) { (it * 7).toByte() }
        host.call("TtPrinter", "print", printer.address, Base64.encodeToString(bytes, Base64.DEFAULT))
        assertArrayEquals(bytes, printer.ble.toByteArray())
    }

    @Test
    fun printImageSendsCatPacketsOverBleAndRasterOverClassic() {
        val cat = FakePrinter("AA:BB:CC:DD:EE:01")
        host.call("TtPrinter", "printImage", cat.address, RECEIPT, "cat")
        val escpos = FakePrinter("AA:BB:CC:DD:EE:02")
        host.call("TtPrinter", "printImage", escpos.address, RECEIPT, "escpos")
        for (rows in listOf(cat.catRows(), escpos.rasterRows())) {
            // More than 128 rows needs several raster blocks; each row is 384 pixels, the
            // receipt's width.
            assertTrue(rows.size > 128)
            assertEquals(384, rows[0].size)
            assertTrue(hasDarkPixels(rows))
        }
        // Neither printer may get bytes on the other transport.
        assertEquals(0, cat.classic.size() + escpos.ble.size())
    }

    @Test
    fun reportsBluetoothOffUnreachableAndUnsupportedPrinters() {
        val off = FakePrinter("AA:BB:CC:DD:EE:01")
        // Disabled after the printer is made, since FakePrinter's init enables the adapter.
        shadowOf(off.adapter).setEnabled(false)
        assertEquals("Bluetooth is off",
            assertThrows(IllegalStateException::class.java) { host.call("TtPrinter", "print", off.address, "AAE=") }.message)

        val dropping = FakePrinter("AA:BB:CC:DD:EE:02", connects = false)
        assertEquals("Printer not reachable: is it on and close to the phone?",
            assertThrows(IllegalStateException::class.java) { host.call("TtPrinter", "print", dropping.address, "AAE=") }.message)

        // Only the characteristic UUID differs from the default, and the module must report that
        // it has no print channel.
        val standard = FakePrinter("AA:BB:CC:DD:EE:03", characteristicUuid = "00002a00-0000-1000-8000-00805f9b34fb")
        assertEquals("This printer type is not supported (no print channel)",
            assertThrows(IllegalStateException::class.java) { host.call("TtPrinter", "print", standard.address, "AAE=") }.message)
    }

    @Test
    fun cancelledSendAndScanReleaseTheRadio() = runBlocking {
        val printer = FakePrinter("AA:BB:CC:DD:EE:FF")
        // On the IO dispatcher so the loop below can poll; 20000 bytes keep the send going after
        // its first write.
        val send = launch(Dispatchers.IO) { module.sendBle(printer.address, ByteArray(20000)) }
        while (printer.ble.size() == 0) delay(1)
        send.cancelAndJoin()
        // The device's only GATT must be closed after cancellation.
        assertTrue(shadowOf(shadowOf(printer.device).bluetoothGatts.single()).isClosed)

        val scanner = shadowOf(printer.adapter.bluetoothLeScanner)
        // The scan runs on runBlocking's thread; delay in the loop yields to it until it registers
        // a callback.
        val scan = launch { module.scanPrinters(60000) }
        while (scanner.scanCallbacks.isEmpty()) delay(1)
        scan.cancelAndJoin()
        assertTrue(scanner.scanCallbacks.isEmpty())
    }
}
