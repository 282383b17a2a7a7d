/*
 * Checks the visit and lab mapping in TerminJson. laborwert parses lab JSON, besuchBody builds the
 * body for a visit request, and kalender turns a visit into a calendar entry for a given zone.
 * abstand, anstehend, art and kategorie produce German labels and the upcoming check.
 */
package de.valvolia.vitacare.daten

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TerminJsonTest {

    private val zeit = Instant.parse("2025-02-03T08:15:00Z")

    @Test
    fun laborwert() {
        // With minimal JSON, category defaults to OTHER, decimals to 1 and every optional field to
        // null.
        assertEquals(
            Laborwert("l1", "HB", "Hämoglobin", "OTHER", 1, BigDecimal("13.5"), null, null, null, null, null, zeit, null, null),
            TerminJson.laborwert(JSONObject(
                """{"id": "l1", "analyteCode": "HB", "analyteName": "Hämoglobin", "value": 13.5, "sampledAt": "$zeit"}""",
            )),
        )
        // refLow given as the number 0 and refHigh as the string "5.0" both become BigDecimal, and
        // 5.0 keeps its scale.
        assertEquals(
            Laborwert("l2", "CRP", "CRP", "INFLAMMATION", 0, BigDecimal("5"), "<", "mg/l", BigDecimal("0"),
                BigDecimal("5.0"), "L", zeit, "Labor Nord", null),
            TerminJson.laborwert(JSONObject(
                """{"id": "l2", "analyteCode": "CRP", "analyteName": "CRP", "category": "INFLAMMATION", "decimals": 0,
                   "value": "5", "comparator": "<", "unit": "mg/l", "refLow": 0, "refHigh": "5.0", "flag": "L",
                   "sampledAt": "$zeit", "lab": "Labor Nord", "note": null}""",
            )),
        )
        // With only id and value the parser throws instead of filling defaults.
        assertThrows(JSONException::class.java) {
            TerminJson.laborwert(JSONObject("""{"id": "l3", "value": 1}"""))
        }
    }

    /**
     * The body keys are listed in a fixed order, so both body checks compare whole lists.
     */
    private val FELDER = listOf("kind", "visitDate", "visitTime", "endDate", "practitioner", "specialty", "reason", "notes")

    private fun besuch(art: String = "GP", datum: String = "2025-03-03", uhrzeit: String? = null, bis: String? = null,
                       praxis: String? = null, fach: String? = null, anlass: String? = null, notizen: String? = null) =
        Arztbesuch("v", art, LocalDate.parse(datum), uhrzeit?.let(LocalTime::parse), bis?.let(LocalDate::parse), praxis, fach, anlass, notizen)

    /**
     * Calendar entries carry epoch milliseconds, so the expected instants are converted the same
     * way.
     */
    private fun ms(t: String) = Instant.parse(t).toEpochMilli()

    @Test
    fun besuchBody() {
        val tag = LocalDate.of(2025, 3, 3)
        // Seconds in the time are cut to HH:mm, and dates are sent as ISO strings.
        val voll = TerminJson.besuchBody("HOSPITAL", tag, LocalTime.of(9, 5, 30), tag.plusDays(4), "Klinikum", "Pneumologie", "Kontrolle", "gut")
        assertEquals(listOf("HOSPITAL", "2025-03-03", "09:05", "2025-03-07", "Klinikum", "Pneumologie", "Kontrolle", "gut"), FELDER.map(voll::get))
        // Leeres wird als null gesendet, damit ein PUT es löscht.
        val leer = TerminJson.besuchBody("GP", tag, null, null, " ", "", null, "\n")
        assertEquals(listOf("GP", "2025-03-03") + List(6) { JSONObject.NULL }, FELDER.map(leer::get))
    }

    @Test
    fun kalender() {
        val zone = ZoneId.of("Europe/Berlin")
        // Berlin is UTC+1 on that day, so 09:30 local starts at 08:30 UTC and lasts one hour. The
        // title joins practice and specialty with " · ", and the description joins reason and
        // notes with a blank line.
        assertEquals(
            Kalendereintrag(ms("2025-03-03T08:30:00Z"), ms("2025-03-03T09:30:00Z"), false, "Praxis Muster · Kardiologie", "Kontrolle\n\nEKG"),
            TerminJson.kalender(besuch("SPECIALIST", uhrzeit = "09:30", praxis = "Praxis Muster", fach = "Kardiologie", anlass = "Kontrolle", notizen = "EKG"), zone),
        )
        // Ganztägig in UTC, das Ende exklusiv am Folgetag des letzten Tages.
        assertEquals(Kalendereintrag(ms("2025-03-03T00:00:00Z"), ms("2025-03-04T00:00:00Z"), true, "Hausarzt", ""), TerminJson.kalender(besuch(), zone))
        // An end date makes the entry all-day even when a time is set, ending the day after
        // endDate. A specialty equal to the practice name is not repeated in the title.
        assertEquals(
            Kalendereintrag(ms("2025-03-03T00:00:00Z"), ms("2025-03-08T00:00:00Z"), true, "Klinikum", "Kontrolle"),
            TerminJson.kalender(besuch("HOSPITAL", uhrzeit = "10:00", bis = "2025-03-07", praxis = "Klinikum", fach = "Klinikum", anlass = "Kontrolle"), zone),
        )
    }

    @Test
    fun abstandUndAnstehend() {
        val heute = LocalDate.of(2025, 3, 5)
        // abstand counts calendar days from heute: past days read "Vor n Tagen", -1, 0 and 1 get
        // words, and later days read "In n Tagen".
        assertEquals(listOf("Vor 3 Tagen", "Gestern", "Heute", "Morgen", "In 12 Tagen"),
            listOf(-3L, -1, 0, 1, 12).map { TerminJson.abstand(heute.plusDays(it), heute) })
        // A visit counts as upcoming when it is today or later, or when its end date reaches
        // today.
        assertEquals(listOf(true, false, true, true),
            listOf(besuch(datum = "2025-03-05"), besuch(datum = "2025-03-04"), besuch(datum = "2025-03-01", bis = "2025-03-05"), besuch(datum = "2025-03-09"))
                .map { TerminJson.anstehend(it, heute) })
    }

    @Test
    fun artUndKategorie() {
        // Unknown codes pass through unchanged.
        assertEquals(listOf("Hausarzt", "Facharzt", "Krankenhaus", "Sonstiges", "DENTIST"), listOf("GP", "SPECIALIST", "HOSPITAL", "OTHER", "DENTIST").map(TerminJson::art))
        assertEquals(listOf("Leber und Eiweiß", "Eigene Parameter", "URINE"), listOf("LIVER", "OTHER", "URINE").map(TerminJson::kategorie))
    }
}
