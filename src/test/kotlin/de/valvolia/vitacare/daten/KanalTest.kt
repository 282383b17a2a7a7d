/*
 * Checks Kanal.von. The first argument wins when it names a known constant, otherwise the second
 * is used, and anything unknown, lower-case or null falls back to MANUAL, so the match is
 * case-sensitive.
 */
package de.valvolia.vitacare.daten

import org.junit.Assert.assertEquals
import org.junit.Test

class KanalTest {

    @Test
    fun vonErstKanalDannQuelleSonstVonHand() {
        assertEquals(Kanal.WITHINGS, Kanal.von("WITHINGS", "VIATOM"))
        assertEquals(Kanal.HEALTHKIT, Kanal.von(null, "HEALTHKIT"))
        assertEquals(Kanal.VIATOM_RECORDING, Kanal.von("UNBEKANNT", "VIATOM_RECORDING"))
        assertEquals(Kanal.MANUAL, Kanal.von("withings"))
        assertEquals(Kanal.MANUAL, Kanal.von(null, null))
    }
}
