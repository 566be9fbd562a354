/*
 * The start: plays the host for the call named by -Dcall, with the JSON arguments of -Dargs (see
 * README), and prints its result or error and what the printer received.
 */
package unnamed

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import expo.modules.application.ApplicationModule
import expo.modules.camera.ExpoCameraView
import expo.modules.camera.PictureOptions
import expo.modules.location.records.LocationLastKnownOptions
import expo.modules.location.records.ReverseGeocodeLocation
import expo.modules.ttprinter.FakePrinter
import expo.modules.ttprinter.TtPrinterModule
import io.github.expo.modules.v2.ModuleHost
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs under Robolectric so the Android classes and Bluetooth shadows work on the JVM; run is its
 * only test.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val call = System.getProperty("call") ?: "TtPrinter.pairedDevices"
        // JSON null becomes Kotlin null, so an argument such as the transport id may be null;
        // other values keep their JSON types.
        val args = JSONArray(System.getProperty("args") ?: "[]").let { a -> List(a.length()) { a.get(it).takeIf { v -> v != JSONObject.NULL } } }
        // string throws for a missing or non-string argument; number gives null for a missing one,
        // which LocationLastKnownOptions and the 1.0 quality default take.
        fun string(i: Int) = args[i] as String
        fun number(i: Int) = (args.getOrNull(i) as Number?)?.toDouble()

        // The first argument that is a valid Bluetooth address names the fake printer, so printer
        // calls reach it; otherwise a fixed address is used.
        val address = args.filterIsInstance<String>().firstOrNull(BluetoothAdapter::checkBluetoothAddress) ?: "AA:BB:CC:DD:EE:FF"
        val printer = FakePrinter(address)
        // Bonded and seen once in a scan, so pairedDevices and scanPrinters both list it.
        shadowOf(printer.adapter).setBondedDevices(setOf(printer.device))
        @Suppress("DEPRECATION")
        shadowOf(printer.adapter.bluetoothLeScanner).addScanResult(ScanResult(printer.device, null, -50, 0L))
        // Granted up front so the location module's permission checks pass.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)

        val host = ModuleHost(context)
        val ttPrinter = TtPrinterModule().also { host.load(it) }
        val location = LocationModule(context, AppContext(context))
        val application = ApplicationModule(context)
        // Errors from parsing arguments or from the call itself are caught here and printed as a
        // failure instead of ending the run.
        val result = runCatching {
            runBlocking {
                // Names not listed go through the host, split at the first dot: "TtPrinter.print"
                // calls print on TtPrinter; a name with no dot is used whole for both parts.
                when (call) {
                    "printTtJson" -> printTtJson(ttPrinter, string(0), args[1] as String?, string(2))
                    "printCameraPicture" -> {
                        var saved: Any? = null
                        val target = object : PictureTarget {
                            override fun resolve(result: Any?) = println("promise resolved: $result")
                        }
                        // Quality defaults to 1.0, which saves at 100.
                        printCameraPicture(File(string(0)).readBytes(), target, PictureOptions(number(1) ?: 1.0),
                            CameraModule(AppContext(context)), ExpoCameraView { saved = it })
                        "view's picture-saved event: $saved"
                    }
                    "Location.lastKnownLocation" -> location.lastKnownLocation(arrayOf(LocationLastKnownOptions(number(0), number(1))))
                    "Location.startActivityUpdates" -> location.startActivityUpdates(arrayOf(args[0]))
                    "Location.geocodeName" -> location.geocodeName(arrayOf(string(0)))
                    "Location.reverseGeocode" -> location.reverseGeocode(arrayOf(ReverseGeocodeLocation(number(0)!!, number(1)!!)))
                    "Application.installReferrer" -> application.installReferrer()
                    "Application.installationTime" -> application.installationTime()
                    "Application.lastUpdateTime" -> application.lastUpdateTime()
                    "FileMover.move" -> LocalFileMover(StorageFile(File(string(0)))).move(MoveDestination(Storage(File(string(1))), string(2)))
                    else -> host.call(call.substringBefore('.'), call.substringAfter('.'), *args.toTypedArray())
                }
            }
        }
        // Calls that return Unit print done.
        println(result.fold({ "$call: ${if (it == Unit) "done" else it}" }, { "$call failed: ${it.message}" }))
        // Nothing more to show when the printer got no bytes.
        if (printer.ble.size() + printer.classic.size() == 0) return
        println("printer $address received ${printer.ble.size()} bytes over BLE, ${printer.classic.size()} over classic")
        // catPackets fails on BLE bytes that aren't cat packets, such as a raw print; that failure
        // is ignored and nothing is printed.
        runCatching { printer.catPackets() }.onSuccess { packets ->
            if (packets.isNotEmpty()) println("cat packets: ${packets.size}, pixel rows: ${packets.count { it.first == 0xA2 }}")
        }
        if (printer.classic.size() > 0) println("raster rows: ${printer.rasterRows().size}")
    }
}
