/*
 * Checks Messart.pruefe, which parses user input for a measurement type into a Result. It holds
 * the BigDecimal on success, or a failure whose message is the German text for the user. ok and
 * fehler unwrap each side, and fehler also asserts that the check failed.
 */
package de.valvolia.vitacare.daten

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MessartTest {

    private fun ok(art: Messart, text: String, zweiter: Boolean = false) =
        art.pruefe(text, zweiter).getOrThrow()

    private fun fehler(art: Messart, text: String, zweiter: Boolean = false): String? {
        val r = art.pruefe(text, zweiter)
        assertTrue("$art '$text' zweiter=$zweiter sollte scheitern", r.isFailure)
        return r.exceptionOrNull()?.message
    }

    @Test
    fun zahlMitKommaOderPunkt() {
        // Spaces around the number are trimmed and a comma works as the decimal separator.
        // compareTo is used because, unlike equals, it ignores BigDecimal scale.
        assertEquals(0, BigDecimal("72.5").compareTo(ok(Messart.GEWICHT, " 72,5 ")))
        assertEquals(0, BigDecimal("72.5").compareTo(ok(Messart.GEWICHT, "72.5")))
        assertEquals("Bitte eine Zahl angeben", fehler(Messart.GEWICHT, "72kg"))
        assertEquals("Bitte eine Zahl angeben", fehler(Messart.GEWICHT, ""))
    }

    @Test
    fun grenzenGeltenEinschliesslich() {
        // Both bounds are inclusive: 50 and 100 pass, while 49,9 and 100.1 fail.
        assertEquals(0, BigDecimal(50).compareTo(ok(Messart.SPO2, "50")))
        assertEquals(0, BigDecimal(100).compareTo(ok(Messart.SPO2, "100")))
        assertEquals("Erlaubt: 50 bis 100 %", fehler(Messart.SPO2, "49,9"))
        fehler(Messart.SPO2, "100.1")
    }

    @Test
    fun zweiterWertNutztEigeneSpanneSonstDieErste() {
        // Blutdruck: erster Wert 50–300, zweiter 20–200.
        ok(Messart.BLUTDRUCK, "210")
        assertEquals("Erlaubt: 20 bis 200 mmHg", fehler(Messart.BLUTDRUCK, "210", zweiter = true))
        ok(Messart.BLUTDRUCK, "30", zweiter = true)
        fehler(Messart.BLUTDRUCK, "30")
        // Puls hat keine zweite Spanne: 20–250 gilt auch für den zweiten Wert.
        ok(Messart.PULS, "250", zweiter = true)
        fehler(Messart.PULS, "19", zweiter = true)
    }
}
