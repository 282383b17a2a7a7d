/*
 * Checks PinSperre, a pure lockout counter over an immutable Stand that holds the failure count
 * and the lock end in epoch milliseconds. fehlversuch returns the next Stand, minuten gives the
 * remaining lock in whole minutes rounded up (null when not locked), and meldung builds the German
 * message with singular or plural.
 */
package de.valvolia.vitacare.trink

import de.valvolia.vitacare.trink.PinSperre.Stand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PinSperreTest {

    private val jetzt = 1_700_000_000_000L

    @Test
    fun fuenfterFehlerSperrtViertelstunde() {
        var s = Stand()
        repeat(4) { s = PinSperre.fehlversuch(s, jetzt) }
        assertEquals(Stand(fehler = 4), s)
        // The fifth failure resets the count to 0 and locks for 15 minutes from jetzt.
        assertEquals(Stand(fehler = 0, bis = jetzt + 15 * 60_000L), PinSperre.fehlversuch(s, jetzt))
    }

    @Test
    fun nachAblaufBeginntDieZaehlungNeu() {
        // Um genau "bis" ist die Sperre abgelaufen.
        assertEquals(Stand(fehler = 1), PinSperre.fehlversuch(Stand(fehler = 4, bis = jetzt), jetzt))
        assertNull(PinSperre.minuten(Stand(bis = jetzt), jetzt))
        assertNull(PinSperre.minuten(Stand(fehler = 3), jetzt))
    }

    @Test
    fun minutenAufgerundet() {
        // 60 001 ms left rounds up to 2 minutes, and a single millisecond still counts as 1.
        assertEquals(2L, PinSperre.minuten(Stand(bis = jetzt + 60_001), jetzt))
        assertEquals(1L, PinSperre.minuten(Stand(bis = jetzt + 60_000), jetzt))
        assertEquals(1L, PinSperre.minuten(Stand(bis = jetzt + 1), jetzt))
        assertEquals(15L, PinSperre.minuten(Stand(bis = jetzt + PinSperre.DAUER_MS), jetzt))
    }

    @Test
    fun meldungEinzahlUndMehrzahl() {
        assertEquals("Zu viele Fehlversuche. Bitte in 1 Minute erneut versuchen.", PinSperre.meldung(1))
        assertEquals("Zu viele Fehlversuche. Bitte in 15 Minuten erneut versuchen.", PinSperre.meldung(15))
    }
}
