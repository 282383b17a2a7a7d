/*
 * Tests the byte protocol in ViatomProtokoll: crc8, request frames from rahmen, the Zusammensetzer
 * that cuts responses out of a stream arriving in pieces, and parsing of info and live values.
 * Requests start with 0xAA and responses with 0x55. Both follow with a byte and its complement,
 * then a little-endian block number and payload length, then the payload and a CRC byte.
 */
package de.valvolia.vitacare

import de.valvolia.vitacare.ViatomProtokoll.Zusammensetzer
import java.time.LocalDateTime
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ViatomProtokollTest {

    private fun b(vararg x: Int) = ByteArray(x.size) { x[it].toByte() }

    // Antwort: Status 0, Block 0x0103, Nutzlast 10 20; CRC-8 (Polynom 0x07) von Hand: C3.
    private val a = b(0x55, 0x00, 0xFF, 0x03, 0x01, 0x02, 0x00, 0x10, 0x20, 0xC3)
    // Antwort: Status 1, Block 0, leer; CRC 4E.
    private val bb = b(0x55, 0x01, 0xFE, 0x00, 0x00, 0x00, 0x00, 0x4E)

    @Test
    fun crc8() {
        // Prüfwert von CRC-8 (Polynom 0x07, Anfang 0) über "123456789" ist 0xF4.
        assertEquals(0xF4, ViatomProtokoll.crc8("123456789".toByteArray()))
        // The second argument limits the sum to the first nine bytes, so the trailing text is
        // ignored.
        assertEquals(0xF4, ViatomProtokoll.crc8("123456789xyz".toByteArray(), 9))
        assertEquals(0x07, ViatomProtokoll.crc8(b(0x01)))
        assertEquals(0xF3, ViatomProtokoll.crc8(b(0xFF)))
    }

    @Test
    fun rahmen() {
        assertArrayEquals(
            b(0xAA, 0x04, 0xFB, 0x02, 0x01, 0x02, 0x00, 0x41, 0x00, 0x25),
            ViatomProtokoll.rahmen(0x04, 0x0102, b(0x41, 0x00)),
        )
        assertArrayEquals(b(0xAA, 0x14, 0xEB, 0, 0, 0, 0, 0xC6), ViatomProtokoll.rahmen(0x14))
        // A 300-byte payload gives 7 header bytes, the payload and one CRC byte, 308 in all; the
        // length field reads 2C 01, which is 300 in little-endian order.
        val lang = ViatomProtokoll.rahmen(0x04, 0, ByteArray(300))
        assertEquals(308, lang.size)
        assertArrayEquals(b(0x2C, 0x01), lang.copyOfRange(5, 7))
        assertEquals(0x18.toByte(), lang.last())
    }

    @Test
    fun zusammensetzerPuffertUndUeberspringtMuell() {
        val z = Zusammensetzer()
        // Two junk bytes plus the first four bytes of a frame yield nothing yet; the partial frame
        // is held until the rest arrives.
        assertTrue(z.fuege(b(0x00, 0x12) + a.copyOfRange(0, 4)).isEmpty())
        // The rest of a completes one response, while the first two bytes of bb stay buffered for
        // the next call.
        val erste = z.fuege(a.copyOfRange(4, a.size) + bb.copyOfRange(0, 2))
        assertEquals(1, erste.size)
        with(erste[0]) {
            assertEquals(0, status)
            assertEquals(0x0103, block)
            assertArrayEquals(b(0x10, 0x20), nutzlast)
            assertTrue(pruefsummeOk)
        }
        val zweite = z.fuege(bb.copyOfRange(2, bb.size))
        assertEquals(listOf(1), zweite.map { it.status })
        assertEquals(0, zweite[0].nutzlast.size)
    }

    @Test
    fun zusammensetzerScheintrefferUndFalscheSumme() {
        // Ein einzelnes 0x55 vor dem Rahmen: dessen drittes Byte ist nicht die Negation des zweiten.
        assertEquals(listOf(1), Zusammensetzer().fuege(b(0x55) + bb).map { it.status })
        // A wrong checksum still yields a response, marked through pruefsummeOk, and parsing goes
        // on with the next frame.
        val kaputt = a.copyOf().also { it[it.size - 1] = 0xC2.toByte() }
        val antworten = Zusammensetzer().fuege(kaputt + bb)
        assertEquals(listOf(false, true), antworten.map { it.pruefsummeOk })
        assertArrayEquals(b(0x10, 0x20), antworten[0].nutzlast)
    }

    @Test
    fun leereVerwirftAngefangenenRahmen() {
        val z = Zusammensetzer()
        z.fuege(a.copyOfRange(0, 5))
        z.leere()
        // After leere the tail of a is not taken for a frame, and a complete bb afterwards is read
        // normally.
        assertTrue(z.fuege(a.copyOfRange(5, a.size)).isEmpty())
        assertEquals(listOf(1), z.fuege(bb).map { it.status })
    }

    @Test
    fun infoAusDemJsonInDerNutzlast() {
        // The JSON sits between a zero byte with stray text and a trailing zero byte; the battery
        // loses its percent sign, and the file list is split on commas with blanks trimmed and
        // empties dropped.
        val text = "\u0000ab{\"SN\":\"O2R-1\",\"CurBAT\":\"85%\",\"CurTIME\":\"2025-06-01,22:30:05\",\"FileList\":\"a, b,,\"}\u0000"
        assertEquals(
            ViatomProtokoll.Info("O2R-1", 85, LocalDateTime.of(2025, 6, 1, 22, 30, 5), listOf("a", "b")),
            ViatomProtokoll.info(text.toByteArray()),
        )
        // A blank serial number and an unreadable time become null, a missing battery stays null
        // and a missing file list becomes empty.
        assertEquals(ViatomProtokoll.Info(null, null, null, emptyList()), ViatomProtokoll.info("{\"SN\":\" \",\"CurTIME\":\"heute\"}".toByteArray()))
        assertThrows(IllegalArgumentException::class.java) { ViatomProtokoll.info("}{".toByteArray()) }
    }

    @Test
    fun liveWertNurMitFingerUndImBereich() {
        val l = b(97, 0, 0, 0, 0, 0, 0, 85, 0, 3, 0, 1)
        assertEquals(ViatomProtokoll.LiveWert(97, null, 85, 3, true), ViatomProtokoll.liveWert(l))
        // With byte 11 at zero the last field is false and the first two values are dropped while
        // byte 7 still comes through; with byte 11 at 2, 49 in byte 0 and 101 in byte 7 give null
        // and 250 in byte 1 is kept.
        l[1] = 250.toByte(); l[11] = 0
        assertEquals(ViatomProtokoll.LiveWert(null, null, 85, 3, false), ViatomProtokoll.liveWert(l))
        l[0] = 49; l[7] = 101; l[11] = 2
        assertEquals(ViatomProtokoll.LiveWert(null, 250, null, 3, true), ViatomProtokoll.liveWert(l))
        assertThrows(IllegalArgumentException::class.java) { ViatomProtokoll.liveWert(ByteArray(11)) }
    }
}
