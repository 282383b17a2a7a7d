/*
 * Checks KontoJson's mappers from server JSON to account data classes. text turns null, blank and
 * missing strings into null, and the other mappers also turn empty strings into null fields.
 * Numbers may arrive as JSON numbers or as strings and become BigDecimal, while a missing
 * measuredAt makes parsing throw.
 */
package de.valvolia.vitacare.daten

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class KontoJsonTest {

    @Test
    fun textMachtNullLeerUndFehlendZuNull() {
        val o = JSONObject("""{"a": null, "b": "  ", "c": "x"}""")
        assertNull(KontoJson.text(o, "a"))
        assertNull(KontoJson.text(o, "b"))
        assertNull(KontoJson.text(o, "fehlt"))
        assertEquals("x", KontoJson.text(o, "c"))
    }

    @Test
    fun messwert() {
        val m = KontoJson.messwert(JSONObject(
            """{"id": "m1", "type": "BLOOD_PRESSURE", "value": 120.5, "value2": "80", "unit": "mmHg",
               "measuredAt": "2025-03-01T07:30:00Z", "source": "VIATOM", "channel": "", "device": "O2Ring",
               "note": null, "editable": true}""",
        ))
        // channel "" becomes null, value2 given as the string "80" still parses, and the null note
        // stays null.
        assertEquals(
            Messwert("m1", "BLOOD_PRESSURE", BigDecimal("120.5"), BigDecimal("80"), "mmHg",
                Instant.parse("2025-03-01T07:30:00Z"), "VIATOM", null, "O2Ring", null, true),
            m,
        )
        // An absent id becomes null. Without measuredAt the mapper throws JSONException instead of
        // filling a default.
        val einfach = KontoJson.messwerte(JSONArray("""[{"value": "97", "value2": null, "measuredAt": "2025-03-01T07:30:00Z"}]"""))
        assertEquals(BigDecimal("97"), einfach[0].wert)
        assertNull(einfach[0].wert2)
        assertNull(einfach[0].id)
        assertThrows(JSONException::class.java) { KontoJson.messwert(JSONObject("""{"value": 1}""")) }
    }

    @Test
    fun profilIchUndDatenquellen() {
        assertEquals(Profil(LocalDate.of(1950, 4, 1), null),
            KontoJson.profil(JSONObject("""{"birthDate": "1950-04-01", "sex": null}""")))
        assertEquals(Ich("a@b.de", "Anna"), KontoJson.ich(JSONObject("""{"email": "a@b.de", "displayName": "Anna"}""")))
        val q = KontoJson.datenquellen(JSONArray(
            """[{"provider": "WITHINGS", "available": true, "connected": true, "status": "OK",
                 "lastSuccessAt": "2025-03-01T06:00:00Z", "lastSyncAt": "2025-03-01T07:00:00Z", "lastError": ""}]""",
        ))
        // The third constructor argument is false although the JSON has no matching field, so the
        // mapper supplies that default. lastError "" becomes null.
        assertEquals(listOf(Datenquelle("WITHINGS", true, false, true, "OK",
            Instant.parse("2025-03-01T06:00:00Z"), Instant.parse("2025-03-01T07:00:00Z"), null)), q)
    }
}
