package de.valvolia.vitacare.daten

import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTest {

    /** "Name (E-Mail)" aus Speicher.konto: die letzte Klammer ist die E-Mail. */
    @Test fun kontoTeile() {
        assertEquals("Erika Beispiel" to "erika@example.org", Format.kontoTeile("Erika Beispiel (erika@example.org)"))
        assertEquals("Max (A)" to "B", Format.kontoTeile("Max (A) (B)"))
        assertEquals("Erika" to "", Format.kontoTeile("Erika"))
        assertEquals("" to "", Format.kontoTeile(null))
    }
}
