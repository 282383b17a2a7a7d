/*
 * Checks Nachtfenster, a time window from start to end. enthaelt includes the start and excludes
 * the end, wraps past midnight when the end lies before the start, and treats equal times as an
 * empty window. aus reads the window from the settings' voice section and falls back to
 * 21:00–07:00 when either value is missing, null or unparsable.
 */
package de.valvolia.vitacare.trink

import java.time.LocalTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class NachtfensterTest {

    private fun t(s: String) = LocalTime.parse(s)

    private fun drin(f: Nachtfenster, vararg zeiten: String) = zeiten.map { f.enthaelt(t(it)) }

    @Test
    fun fensterAmTag() {
        val f = Nachtfenster(t("08:00"), t("17:00"))
        assertEquals(listOf(false, true, true, false), drin(f, "07:59", "08:00", "16:59", "17:00"))
        // Equal start and end give an empty window, not a full day.
        assertEquals(listOf(false, false), drin(Nachtfenster(t("08:00"), t("08:00")), "08:00", "12:00"))
    }

    @Test
    fun fensterUeberMitternacht() {
        val f = Nachtfenster(t("21:00"), t("07:00"))
        assertEquals(
            listOf(false, true, true, true, true, false, false),
            drin(f, "20:59", "21:00", "23:59", "00:00", "06:59", "07:00", "12:00"),
        )
    }

    @Test
    fun ausEinstellungenSonstVorgabe() {
        fun aus(json: String?) = Nachtfenster.aus(json?.let(::JSONObject))
        assertEquals(Nachtfenster(t("22:30"), t("06:15")), aus("""{"voice": {"nightStart": "22:30", "nightEnd": "06:15"}}"""))
        val vorgabe = Nachtfenster(t("21:00"), t("07:00"))
        assertEquals(vorgabe, aus(null))
        assertEquals(vorgabe, aus("{}"))
        assertEquals(vorgabe, aus("""{"voice": {"nightStart": null, "nightEnd": "06:15"}}"""))
        assertEquals(vorgabe, aus("""{"voice": {"nightStart": "22:30"}}"""))
        assertEquals(vorgabe, aus("""{"voice": {"nightStart": "25:00", "nightEnd": "06:15"}}"""))
    }
}
