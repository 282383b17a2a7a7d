package de.valvolia.vitacare.daten

import java.math.BigDecimal
import java.time.Instant
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TerminJsonTest {

    private val zeit = Instant.parse("2025-02-03T08:15:00Z")

    @Test
    fun laborwert() {
        assertEquals(
            Laborwert("l1", "HB", "Hämoglobin", "OTHER", 1, BigDecimal("13.5"), null, null, null, null, null, zeit, null, null),
            TerminJson.laborwert(JSONObject(
                """{"id": "l1", "analyteCode": "HB", "analyteName": "Hämoglobin", "value": 13.5, "sampledAt": "$zeit"}""",
            )),
        )
        assertEquals(
            Laborwert("l2", "CRP", "CRP", "INFLAMMATION", 0, BigDecimal("5"), "<", "mg/l", BigDecimal("0"),
                BigDecimal("5.0"), "L", zeit, "Labor Nord", null),
            TerminJson.laborwert(JSONObject(
                """{"id": "l2", "analyteCode": "CRP", "analyteName": "CRP", "category": "INFLAMMATION", "decimals": 0,
                   "value": "5", "comparator": "<", "unit": "mg/l", "refLow": 0, "refHigh": "5.0", "flag": "L",
                   "sampledAt": "$zeit", "lab": "Labor Nord", "note": null}""",
            )),
        )
        assertThrows(JSONException::class.java) {
            TerminJson.laborwert(JSONObject("""{"id": "l3", "value": 1}"""))
        }
    }
}
