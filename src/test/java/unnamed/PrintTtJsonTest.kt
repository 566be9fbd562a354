/*
 * Checks printTtJson against a FakePrinter reached by its transport id. The same receipt printed
 * in cat mode and in the default mode yields the same number of rows. Malformed JSON fails before
 * any bytes reach either transport.
 */
package unnamed

import expo.modules.ttprinter.FakePrinter
import expo.modules.ttprinter.RECEIPT
import expo.modules.ttprinter.TtPrinterModule
import io.github.expo.modules.v2.ModuleHost
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrintTtJsonTest {
    /**
     * Loading through ModuleHost hands the module its Context; without it, getAndroidContext
     * throws.
     */
    private val module = TtPrinterModule().also { ModuleHost(RuntimeEnvironment.getApplication()).load(it) }

    @Test
    fun printsByTransportId() {
        val printer = FakePrinter("AA:BB:CC:DD:EE:FF")
        runBlocking { printTtJson(module, RECEIPT, "cat", printer.address) }
        val catRows = printer.catRows()
        // The cat path sends nothing over the classic transport.
        assertEquals(0, printer.classic.size())

        runBlocking { printTtJson(module, RECEIPT, null, printer.address) }
        assertEquals(catRows.size, printer.rasterRows().size)
        // At least one row has a set dot, so the equal row counts compare real output rather than
        // a blank receipt.
        assertTrue(catRows.any { row -> row.any { it } })
    }

    @Test
    fun malformedJsonThrowsBeforeSending() {
        val printer = FakePrinter("AA:BB:CC:DD:EE:FF")
        assertThrows(JSONException::class.java) { runBlocking { printTtJson(module, "{width:", "cat", printer.address) } }
        assertEquals(0, printer.ble.size() + printer.classic.size())
    }
}
