/*
 * Checks Oximeter.verbinde against a Pulsoximeter switched on under Robolectric. A file larger
 * than one block comes back whole. An unknown file name raises Oximeter.Fehler. A silenced device
 * makes info fail with a fixed message, but only after a wait.
 */
package de.valvolia.vitacare

import android.bluetooth.BluetoothManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Pulsoximeter

/** Oximeter gegen den Geräte-Stand-in: Aufzeichnung in Blöcken und ein Gerät, das schweigt. */
@RunWith(RobolectricTestRunner::class)
class OximeterTest {

    @Test
    fun liestAufzeichnungInBloeckenUndGibtAufWennDasGeraetSchweigt() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The Bluetooth adapter is switched on through its Robolectric shadow before the device
        // starts and the connection opens.
        shadowOf(context.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        val geraet = Pulsoximeter().apply { an(context) }
        // 1300 Byte: zwei volle Blöcke zu 512 und ein Rest von 276.
        val daten = ByteArray(1300) { (it * 7).toByte() }
        geraet.dateien["20250601223000"] = daten
        Oximeter.verbinde(context, geraet.adresse).use { o ->
            assertArrayEquals(daten, o.datei("20250601223000"))
            // runBlocking is needed inside the lambda because assertThrows takes a plain block,
            // not a suspending one.
            assertThrows(Oximeter.Fehler::class.java) { runBlocking { o.datei("fehlt") } }
            geraet.stumm = true
            val beginn = System.currentTimeMillis()
            val fehler = assertThrows(Oximeter.Fehler::class.java) { runBlocking { o.info() } }
            assertEquals("Das Gerät antwortet nicht.", fehler.message)
            // info must give up no sooner than 8 seconds after the device falls silent.
            assertTrue(System.currentTimeMillis() - beginn >= 8_000)
        }
    }
}
