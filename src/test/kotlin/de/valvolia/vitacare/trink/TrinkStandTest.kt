/*
 * Checks the two ways TrinkStand is built. vonZentrale reads the hub's status JSON, and
 * vonVitacare builds the same view from a day record, optional settings and the current instant.
 * Both fall back to Europe/Berlin for unknown or blank zones, turn unparsable or blank optional
 * values into null, and default missing icons to GLASS. knapp is derived from the remaining
 * millilitres and the drinks on offer.
 */
package de.valvolia.vitacare.trink

import java.time.Instant
import java.time.ZoneId
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TrinkStandTest {

    private val berlin = ZoneId.of("Europe/Berlin")
    private val jetzt = Instant.parse("2025-03-10T10:00:00Z")

    /**
     * The fixture holds an unknown zone, an unparsable lastCountedAt, a blank notice and an entry
     * without name or source.
     */
    private val zentrale = """{"ready": true, "now": "$jetzt", "timeZone": "Mars/Base", "totalMl": 750,
        "limitMl": 1500, "remainingMl": 750, "limitReached": false, "lastCountedAt": "kaputt",
        "entries": [{"id": "e1", "name": "Wasser", "ml": 250, "occurredAt": "2025-03-10T08:00:00Z",
                     "source": "HUB", "adjusted": true},
                    {"id": "e2", "icon": "", "ml": 200, "occurredAt": "2025-03-10T07:00:00Z"}],
        "beverages": [{"id": "b1", "name": "Tee", "ml": 200}], "notice": "  "}"""

    @Test
    fun vonZentrale() {
        val s = TrinkStand.vonZentrale(JSONObject(zentrale))
        assertTrue(s.bereit)
        assertEquals(jetzt, s.jetzt)
        assertEquals(berlin, s.zeitzone)
        assertEquals(listOf(750, 1500, 750), listOf(s.gesamtMl, s.limitMl, s.restMl))
        // An unparsable lastCountedAt becomes null instead of failing the whole status.
        assertNull(s.zuletzt)
        assertEquals(
            TrinkStand.Eintrag("e1", "Wasser", "GLASS", 250, Instant.parse("2025-03-10T08:00:00Z"), "HUB", true),
            s.eintraege[0],
        )
        // An icon given as an empty string stays empty; only an absent icon defaults to GLASS.
        assertEquals("", s.eintraege[1].symbol)
        assertEquals(listOf(TrinkStand.Getraenk("b1", "Tee", 200, "GLASS")), s.getraenke)
        assertNull(s.hinweis)
        fun mit(aenderung: JSONObject.() -> Unit) = TrinkStand.vonZentrale(JSONObject(zentrale).apply(aenderung))
        assertEquals("Pause", mit { put("notice", "Pause") }.hinweis)
        assertNull(mit { put("notice", JSONObject.NULL) }.hinweis)
        assertEquals(ZoneId.of("Europe/Vienna"), mit { put("timeZone", "Europe/Vienna") }.zeitzone)
        assertEquals(jetzt, mit { put("lastCountedAt", jetzt.toString()) }.zuletzt)
        // now is required, and without it parsing throws.
        assertThrows(JSONException::class.java) { mit { remove("now") } }
    }

    /**
     * The day record lists entries newest first and includes a voided drink and a NOTE entry.
     */
    private val tag = """{"dailyLimitMl": 2000, "totalMl": 2000, "remainingMl": 0, "timeZone": "", "lastDrinkAt": null,
        "entries": [
          {"id": "d2", "kind": "DRINK", "beverageName": null, "icon": null, "ml": 300, "occurredAt": "2025-03-10T09:00:00Z"},
          {"id": "d1", "kind": "DRINK", "beverageName": "Wasser", "icon": "CUP", "ml": 200, "occurredAt": "2025-03-10T07:00:00Z",
           "source": "APP", "adjusted": true},
          {"id": "v", "kind": "DRINK", "voided": true, "ml": 200, "occurredAt": "2025-03-10T08:00:00Z"},
          {"id": "n", "kind": "NOTE", "ml": 0, "occurredAt": "2025-03-10T08:30:00Z"}]}"""

    @Test
    fun vonVitacare() {
        val einstellungen = JSONObject(
            """{"beverages": [{"id": "b1", "name": "Wasser", "ml": 200}, {"id": "b2", "name": "Saft", "ml": 150, "active": false},
                              {"id": null, "name": "Ohne", "ml": 100}]}""",
        )
        val s = TrinkStand.vonVitacare(JSONObject(tag), einstellungen, jetzt)
        assertTrue(s.bereit)
        assertEquals(jetzt, s.jetzt)
        assertEquals(berlin, s.zeitzone)
        // The total equals the limit, so erreicht is true.
        assertTrue(s.erreicht)
        assertNull(s.zuletzt)
        assertNull(s.hinweis)
        // Only non-voided DRINK entries remain, oldest first. A null beverageName becomes
        // "Getränk", a null icon becomes GLASS and a missing source becomes "".
        assertEquals(
            listOf(
                TrinkStand.Eintrag("d1", "Wasser", "CUP", 200, Instant.parse("2025-03-10T07:00:00Z"), "APP", true),
                TrinkStand.Eintrag("d2", "Getränk", "GLASS", 300, Instant.parse("2025-03-10T09:00:00Z"), "", false),
            ),
            s.eintraege,
        )
        // Inactive beverages and those with a null id are dropped, and without settings no drinks
        // are offered.
        assertEquals(listOf(TrinkStand.Getraenk("b1", "Wasser", 200, "GLASS")), s.getraenke)
        assertTrue(TrinkStand.vonVitacare(JSONObject(tag), null, jetzt).getraenke.isEmpty())
        fun erreicht(limit: Int, gesamt: Int) = TrinkStand.vonVitacare(
            JSONObject(tag).put("dailyLimitMl", limit).put("totalMl", gesamt), null, jetzt,
        ).erreicht
        // One millilitre below the limit is not reached, and a zero limit never counts as reached,
        // even at 500 ml.
        assertFalse(erreicht(2000, 1999))
        assertFalse(erreicht(0, 500))
        assertEquals(
            Instant.parse("2025-03-10T09:00:00Z"),
            TrinkStand.vonVitacare(JSONObject(tag).put("lastDrinkAt", "2025-03-10T09:00:00Z"), null, jetzt).zuletzt,
        )
    }

    @Test
    fun knappWennKeinGetraenkMehrPasst() {
        val s = TrinkStand.vonZentrale(JSONObject(zentrale)).copy(
            getraenke = listOf(TrinkStand.Getraenk("a", "Tee", 200, "CUP"), TrinkStand.Getraenk("b", "Saft", 300, "GLASS")),
        )
        // knapp holds when the rest is below the smallest drink (199 < 200). It does not hold at
        // exactly 200, once the limit is reached, or when no drinks are offered.
        assertTrue(s.copy(restMl = 199).knapp)
        assertFalse(s.copy(restMl = 200).knapp)
        assertFalse(s.copy(restMl = 0, erreicht = true).knapp)
        assertFalse(s.copy(restMl = 0, getraenke = emptyList()).knapp)
    }
}
