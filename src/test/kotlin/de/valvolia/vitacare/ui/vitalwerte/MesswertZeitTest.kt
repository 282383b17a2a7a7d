/*
 * Checks the three Messwert comparators by sorting four pulse readings taken at 08:00 UTC on
 * different days of one month, two of them on the same day.
 */
package de.valvolia.vitacare.ui.vitalwerte

import de.valvolia.vitacare.daten.Messwert
import java.math.BigDecimal
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class MesswertZeitTest {

    /**
     * tag is appended as a single digit to the month prefix, so only 1 to 9 form a valid instant.
     */
    private fun m(id: String, tag: Int) =
        Messwert(id, "PULSE", BigDecimal.ONE, null, "bpm", Instant.parse("2025-06-0${tag}T08:00:00Z"), "MANUAL", null, null, null, false)

    @Test
    fun aufsteigendAeltesteZuerstAbsteigendNeuesteZuerst() {
        val werte = listOf(m("b", 2), m("a", 1), m("c", 3), m("b2", 2))
        val ids = { v: Comparator<Messwert> -> werte.sortedWith(v).map { it.id } }
        // b and b2 share a timestamp and keep their input order in all three results; because
        // sortedWith is stable, this shows each comparator treats them as equal.
        assertEquals(listOf("a", "b", "b2", "c"), ids(MesswertZeitAufsteigend()))
        assertEquals(listOf("a", "b", "b2", "c"), ids(MesswertZeitAufsteigendDetail()))
        assertEquals(listOf("c", "b", "b2", "a"), ids(MesswertZeitAbsteigend()))
    }
}
