/*
 * Checks three pure helpers of HcRegeln. satz turns one measurement into a JSON record, pakete
 * splits records and deletions into upload batches, and typenSchluessel builds a key from type
 * names that ignores their order and the kind of collection. The fixed instant carries
 * milliseconds so the record test can show that timestamps are cut to whole seconds.
 */
package de.valvolia.vitacare.daten

import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HcRegelnTest {

    private val zeit = Instant.parse("2025-01-02T03:04:05.678Z")

    @Test
    fun satzRundetKaufmaennischUndKapptSekunden() {
        // 72.125 und 80.5 sind als Double exakt: HALF_UP rundet auf, HALF_EVEN würde abrunden.
        val gewicht = HcRegeln.satz("a", "WEIGHT", 72.125, null, zeit, null, "Waage")
        assertEquals("72.13", gewicht.get("value").toString())
        assertTrue(gewicht.isNull("value2"))
        assertTrue(gewicht.isNull("origin"))
        assertEquals("Waage", gewicht.getString("device"))
        assertEquals("2025-01-02T03:04:05Z", gewicht.getString("measuredAt"))
        // The rounding scale depends on the type: two decimals for WEIGHT and none for
        // BLOOD_PRESSURE, where 120.49 drops to 120 and 80.5 rises to 81. Origin and device swap
        // between null and set, so each field is checked in both states.
        val druck = HcRegeln.satz("b", "BLOOD_PRESSURE", 120.49, 80.5, zeit, "app.x", null)
        assertEquals("120", druck.get("value").toString())
        assertEquals("81", druck.get("value2").toString())
        assertEquals("app.x", druck.getString("origin"))
        assertTrue(druck.isNull("device"))
    }

    @Test
    fun paketeJeHoechstens500MitFreigabeUndAnlass() {
        val saetze = (0 until 1200).map { JSONObject().put("i", it) }
        // With 1200 records and 300 deletions, the records fill batches of 500, 500 and 200 in
        // input order. All deletions go into the first batch only.
        val pakete = HcRegeln.pakete(saetze, (0 until 300).map { "d$it" }, listOf("STEPS", "WEIGHT"), "BUTTON")
        assertEquals(listOf(500, 500, 200), pakete.map { it.getJSONArray("records").length() })
        assertEquals(listOf(300, 0, 0), pakete.map { it.getJSONArray("deleted").length() })
        assertEquals(500, pakete[1].getJSONArray("records").getJSONObject(0).getInt("i"))
        pakete.forEach {
            assertEquals(2, it.getJSONArray("granted").length())
            assertEquals("BUTTON", it.getString("trigger"))
        }
        // Empty input still yields exactly one batch, with empty records and deleted arrays.
        val leer = HcRegeln.pakete(emptyList(), emptyList(), emptyList(), "PERIODIC")
        assertEquals(1, leer.size)
        assertEquals(0, leer[0].getJSONArray("records").length())
        assertEquals(0, leer[0].getJSONArray("deleted").length())
    }

    @Test
    fun typenSchluesselHaengtNichtVonDerReihenfolgeAb() {
        assertEquals("HEART_RATE,STEPS,WEIGHT", HcRegeln.typenSchluessel(listOf("WEIGHT", "HEART_RATE", "STEPS")))
        assertEquals(HcRegeln.typenSchluessel(setOf("STEPS", "WEIGHT")), HcRegeln.typenSchluessel(listOf("WEIGHT", "STEPS")))
    }
}
