/*
 * Tests HandyRegeln: building a location point as JSON in precise or approximate form, keeping a
 * capped list of points and splitting it into packets of 500, and the battery rule akkuSenden.
 */
package de.valvolia.vitacare.daten

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HandyRegelnTest {

    private val zeit = Instant.parse("2025-05-01T06:07:08.900Z")

    @Test
    fun genauerPunkt() {
        // Precise points keep six decimals, rounded, so 52.123456789 gives 52.123457, and
        // recordedAt drops the fraction of a second instead of rounding the .900 up.
        val p = HandyRegeln.punkt(52.123456789, 13.987654321, 35f, zeit, genau = true)
        assertEquals(52.123457, p.getDouble("latitude"), 0.0)
        assertEquals(13.987654, p.getDouble("longitude"), 0.0)
        assertEquals(35.0, p.getDouble("accuracyM"), 0.0)
        assertTrue(p.getBoolean("precise"))
        assertEquals("2025-05-01T06:07:08Z", p.getString("recordedAt"))
        // Without an accuracy, the precise point carries an explicit JSON null.
        assertTrue(HandyRegeln.punkt(1.0, 2.0, null, zeit, genau = true).isNull("accuracyM"))
    }

    @Test
    fun ungefaehrerPunkt() {
        // 52.125 ist als Double exakt: HALF_UP gibt 52.13.
        val p = HandyRegeln.punkt(52.125, 13.987654321, 35f, zeit, genau = false)
        assertEquals(52.13, p.getDouble("latitude"), 0.0)
        assertEquals(13.99, p.getDouble("longitude"), 0.0)
        // An approximate point reports at least 1000 m: 35 and null both become 1000, while 1500
        // stays.
        assertEquals(1000.0, p.getDouble("accuracyM"), 0.0)
        assertFalse(p.getBoolean("precise"))
        assertEquals(1000.0, HandyRegeln.punkt(1.0, 2.0, null, zeit, genau = false).getDouble("accuracyM"), 0.0)
        assertEquals(1500.0, HandyRegeln.punkt(1.0, 2.0, 1500f, zeit, genau = false).getDouble("accuracyM"), 0.0)
    }

    @Test
    fun listeBehaeltDieJuengstenUndTeiltIn500er() {
        val voll = JSONArray((0 until HandyRegeln.HOECHSTENS).map { JSONObject().put("n", it) })
        // Adding to a full list drops the first entry, n = 0, and appends the new one at the end,
        // so the length stays HOECHSTENS.
        val neu = HandyRegeln.mitPunkt(voll, JSONObject().put("n", -1))
        assertEquals(HandyRegeln.HOECHSTENS, neu.length())
        assertEquals(1, neu.getJSONObject(0).getInt("n"))
        assertEquals(-1, neu.getJSONObject(neu.length() - 1).getInt("n"))
        assertEquals(2, HandyRegeln.mitPunkt(JSONArray(listOf(JSONObject())), JSONObject()).length())

        val liste = JSONArray((0 until 1001).map { JSONObject().put("n", it) })
        val pakete = HandyRegeln.pakete(liste)
        assertEquals(listOf(500, 500, 1), pakete.map { it.length() })
        // Packets keep the list order, so the last one holds entry 1000.
        assertEquals(1000, pakete[2].getJSONObject(0).getInt("n"))
        assertTrue(HandyRegeln.pakete(JSONArray()).isEmpty())
    }

    @Test
    fun akkuSenden() {
        // At 20 the result is true without the flag, and at 19 the flag alone makes it true.
        // Unflagged at 19, PAUSIEREN with 4 gives false, and SELTENER gives true for 4 and false
        // for 5.
        assertTrue(HandyRegeln.akkuSenden(20, false, "PAUSIEREN", 5))
        assertTrue(HandyRegeln.akkuSenden(19, true, "PAUSIEREN", 5))
        assertFalse(HandyRegeln.akkuSenden(19, false, "PAUSIEREN", 4))
        assertTrue(HandyRegeln.akkuSenden(19, false, "SELTENER", 4))
        assertFalse(HandyRegeln.akkuSenden(19, false, "SELTENER", 5))
    }
}
