/*
 * A printer made of Robolectric's Bluetooth shadows at the given address, for BLE and classic
 * RFCOMM: it accepts the connection (or drops it), offers one writable characteristic and keeps all
 * it is sent. catRows and rasterRows decode what it received back into pixel rows.
 */
package expo.modules.ttprinter

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * With connects false each GATT connection attempt ends in a simulated failure; a null name leaves
 * the device nameless, which the tests expect to be listed as Unnamed.
 */
class FakePrinter(
    val address: String,
    name: String? = "Printer",
    characteristicUuid: String = "0000ae01-0000-1000-8000-00805f9b34fb",
    connects: Boolean = true,
) {
    /**
     * Comes from the test application's Bluetooth service; init sets it enabled, so each new
     * FakePrinter turns Bluetooth back on even after a test disabled it.
     */
    val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device = adapter.getRemoteDevice(address)
    /**
     * Every value written to the characteristic is appended here in write order; catPackets parses
     * it, as rasterRows parses classic.
     */
    val ble = ByteArrayOutputStream()
    val classic = ByteArrayOutputStream()

    init {
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(object : BluetoothGattCharacteristic(
            UUID.fromString(characteristicUuid), PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE,
        ) {
            // Overriding the deprecated setValue is how writes are captured: the value is copied
            // into ble before it is stored, and a null value throws.
            @Deprecated("")
            override fun setValue(value: ByteArray?): Boolean {
                ble.write(value!!)
                return super.setValue(value)
            }
        })
        // Runs for each GATT connection to this device: the service is made discoverable first,
        // then the connection is either reported or failed.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            if (connects) shadowOf(gatt).notifyConnection(address)
            else shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED)
        }
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // Both write overloads are replaced, so bytes land in classic and no pipe reader is
        // needed.
        shadowOf(socket).setOutputStream(object : PipedOutputStream() {
            override fun write(b: ByteArray, off: Int, len: Int) = classic.write(b, off, len)
            override fun write(b: Int) = classic.write(b)
        })
    }

    // Cat packets: 0x51 0x78, command, 0, length, 0, payload, CRC-8 (polynomial 0x07), 0xFF
    fun catPackets(): List<Pair<Int, ByteArray>> {
        val data = ble.toByteArray()
        val packets = ArrayList<Pair<Int, ByteArray>>()
        var at = 0
        while (at < data.size) {
            // Anything but a packet start at an offset reached, including trailing bytes, fails
            // here.
            check(data[at] == 0x51.toByte() && data[at + 1] == 0x78.toByte()) { "no packet at $at" }
            // Length is the unsigned byte at offset 4, so 0 to 255; the byte after it is never
            // read.
            val length = data[at + 4].toInt() and 0xFF
            val payload = data.copyOfRange(at + 6, at + 6 + length)
            // CRC-8 from 0, most significant bit first: a payload of the one byte 0x01 shifts up
            // to 0x80 in seven steps and becomes 0x07 on the eighth; an empty payload gives 0.
            var crc = 0
            for (b in payload) {
                crc = crc xor (b.toInt() and 0xFF)
                repeat(8) { crc = if (crc and 0x80 != 0) (crc shl 1 xor 0x07) and 0xFF else (crc shl 1) and 0xFF }
            }
            check(data[at + 6 + length].toInt() and 0xFF == crc) { "bad CRC at $at" }
            check(data[at + 7 + length] == 0xFF.toByte())
            packets.add((data[at + 2].toInt() and 0xFF) to payload)
            at += 8 + length
        }
        return packets
    }

    // One 0xA2 packet of 48 bytes a pixel row, least significant bit first
    fun catRows(): List<BooleanArray> = catPackets().filter { it.first == 0xA2 }.map { (_, line) ->
        check(line.size == 48)
        // 48 bytes give 384 pixels; pixel 9 is bit 1 of byte 1, and a set bit reads as true.
        BooleanArray(384) { line[it / 8].toInt() shr (it % 8) and 1 == 1 }
    }

    // ESC @, then GS v 0 blocks of at most 128 rows, most significant bit first, then ESC d n
    fun rasterRows(): List<BooleanArray> {
        val data = classic.toByteArray()
        check(data[0] == 0x1B.toByte() && data[1] == 0x40.toByte())
        val rows = ArrayList<BooleanArray>()
        var at = 2
        while (data[at] == 0x1D.toByte()) {
            check(data[at + 1] == 0x76.toByte() && data[at + 2] == 0x30.toByte() && data[at + 3] == 0.toByte())
            // Little-endian: bytes 0x30 0x00 give 48 bytes a row, so 384 pixels.
            val bytesPerRow = (data[at + 4].toInt() and 0xFF) or (data[at + 5].toInt() and 0xFF shl 8)
            val count = (data[at + 6].toInt() and 0xFF) or (data[at + 7].toInt() and 0xFF shl 8)
            // A block of zero rows or of more than 128 rows fails.
            check(count in 1..128) { "block of $count rows" }
            at += 8
            repeat(count) {
                val row = data.copyOfRange(at, at + bytesPerRow)
                rows.add(BooleanArray(bytesPerRow * 8) { row[it / 8].toInt() shr (7 - it % 8) and 1 == 1 })
                at += bytesPerRow
            }
        }
        // Exactly three bytes must follow the last block, with nothing after the ESC d argument.
        check(data[at] == 0x1B.toByte() && data[at + 1] == 0x64.toByte() && at + 3 == data.size)
        return rows
    }
}
