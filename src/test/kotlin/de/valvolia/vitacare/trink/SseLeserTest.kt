/*
 * Checks SseLeser, a line-by-line Server-Sent Events parser. zeile takes one line and returns an
 * Ereignis only when a blank line ends an event, so the reader keeps the name and data lines
 * between calls. Data lines are joined with newlines, and the name falls back to message.
 */
package de.valvolia.vitacare.trink

import de.valvolia.vitacare.trink.SseLeser.Ereignis
import org.junit.Assert.assertEquals
import org.junit.Test

class SseLeserTest {

    /** Füttert die Zeilen der Reihe nach und sammelt die fertigen Ereignisse. */
    private fun SseLeser.lies(vararg zeilen: String) = zeilen.mapNotNull { zeile(it) }

    @Test
    fun ereignisEndetMitLeerzeileUndNameFaelltZurueck() {
        val l = SseLeser()
        assertEquals(
            listOf(Ereignis("stand", "{\"a\":1}\nzwei"), Ereignis("message", "x")),
            l.lies("event: stand", "data: {\"a\":1}", "data: zwei", "", "data: x", ""),
        )
    }

    @Test
    fun kommentareFremdeFelderUndLeerraum() {
        assertEquals(
            listOf(Ereignis("message", " x\ny")),
            SseLeser().lies(": ping", "id: 7", "retry: 100", "data:  x", "data:y", ""),
        )
    }

    @Test
    fun leerzeileOhneDatenVerwirftDenNamen() {
        assertEquals(listOf(Ereignis("message", "x")), SseLeser().lies("event: stand", "", "", "data: x", ""))
        assertEquals(emptyList<Ereignis>(), SseLeser().lies("event: stand", "data", ""))
    }
}
