/*
 * Tests Diagramm.auswahl, which picks the values in a time range and channel, and
 * Diagramm.kanaele, which lists the channels present. Both run against six SpO2 values at fixed
 * ages from jetzt.
 */
package de.valvolia.vitacare.daten

import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class DiagrammTest {

    private val jetzt = Instant.parse("2025-06-10T12:00:00Z")

    private fun m(id: String, tage: Long, quelle: String = "MANUAL", kanal: String? = null) =
        Messwert(id, "SPO2", BigDecimal(95), null, "%", jetzt.minus(Duration.ofDays(tage)), quelle, kanal, null, null, true)

    private val werte = listOf(m("a", 1), m("b", 7), m("c", 8), m("d", 0, "VIATOM"), m("e", 3, "VIATOM", "VIATOM_RECORDING"), m("f", 2, "ANDERS"))

    @Test
    fun auswahlAbDerGrenzeEinschliesslichAeltesteZuerst() {
        val ids = { tage: Long, kanal: Kanal? -> Diagramm.auswahl(werte, tage, kanal, jetzt).map { it.id } }
        // Seven days back includes b at exactly 7 days and excludes c at 8; the result runs oldest
        // first.
        assertEquals(listOf("b", "e", "f", "a", "d"), ids(7, null))
        // Der Kanal zählt vor der Quelle; Unbekanntes gilt als von Hand.
        assertEquals(listOf("d"), ids(7, Kanal.VIATOM))
        assertEquals(listOf("e"), ids(30, Kanal.VIATOM_RECORDING))
        // f with source ANDERS counts as manual, while d and e are left out.
        assertEquals(listOf("c", "b", "f", "a"), ids(8, Kanal.MANUAL))
    }

    @Test
    fun kanaeleEinmalInDerReihenfolgeDerAufzaehlung() {
        // The expected order differs from first appearance in werte, where MANUAL comes first.
        assertEquals(listOf(Kanal.VIATOM_RECORDING, Kanal.VIATOM, Kanal.MANUAL), Diagramm.kanaele(werte))
        assertEquals(emptyList<Kanal>(), Diagramm.kanaele(emptyList()))
    }
}
