/*
 * Checks MedJson, which maps medication JSON (intakes, medications with schedules, plan versions,
 * doctor visits and the dashboard) into data classes and derives display values from them.
 * Optional fields default to null or fixed values, blank strings become null, and a missing dueAt
 * makes parsing fail. stand derives an intake's state from its recorded status or, while it is
 * still open, from how far a given instant lies past the due time. rhythmus turns a schedule into
 * a short German label.
 */
package de.valvolia.vitacare.daten

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MedJsonTest {

    private val faellig = Instant.parse("2025-03-10T07:00:00Z")

    @Test
    fun einnahme() {
        // Only dueAt and the name are given: the flags come out as allDay false, scheduled true
        // and asNeeded false, and the state defaults to OPEN.
        assertEquals(
            Einnahme(null, null, "Ramipril", null, null, null, faellig, null, false, true, false, "OPEN", null, null),
            MedJson.einnahme(JSONObject("""{"medicationName": "Ramipril", "dueAt": "$faellig"}""")),
        )
        assertEquals(
            Einnahme("e1", "m1", "Ramipril", "5 mg", BigDecimal("2.5"), "Tbl", faellig, LocalTime.of(8, 0),
                true, false, true, "TAKEN", Instant.parse("2025-03-10T07:05:00Z"), "mit Wasser"),
            MedJson.einnahme(JSONObject(
                """{"id": "e1", "medicationId": "m1", "medicationName": "Ramipril", "strength": "5 mg",
                   "dose": "2.5", "doseUnit": "Tbl", "dueAt": "$faellig", "timeOfDay": "08:00", "allDay": true,
                   "scheduled": false, "asNeeded": true, "state": "TAKEN", "takenAt": "2025-03-10T07:05:00Z",
                   "note": "mit Wasser"}""",
            )),
        )
        // Without dueAt the mapper throws, while a null array yields an empty list.
        assertThrows(JSONException::class.java) { MedJson.einnahme(JSONObject("""{"medicationName": "X"}""")) }
        assertTrue(MedJson.einnahmen(null).isEmpty())
    }

    @Test
    fun medikamentSortiertZeitenUndSetztVorgaben() {
        val m = MedJson.medikament(JSONObject(
            """{"id": "m1", "name": "Ramipril", "schedules": [
                 {"timeOfDay": "20:00", "dose": 1, "doseUnit": "Tbl", "weekdays": ["MONDAY", "FRIDAY"], "intervalWeeks": 2},
                 {"timeOfDay": null, "dose": "0.5", "doseUnit": "Tbl"},
                 {"timeOfDay": "08:00", "dose": 2, "doseUnit": "Tbl", "intervalWeeks": null}]}""",
        ))
        // Schedules are sorted by time with a null time first. Doses parse from numbers and
        // strings alike, and an absent or null intervalWeeks stays null.
        assertEquals(listOf(null, LocalTime.of(8, 0), LocalTime.of(20, 0)), m.zeiten.map { it.uhrzeit })
        assertEquals(listOf(BigDecimal("0.5"), BigDecimal("2"), BigDecimal("1")), m.zeiten.map { it.dosis })
        assertEquals(listOf(null, null, 2), m.zeiten.map { it.alleWochen })
        assertEquals(listOf("MONDAY", "FRIDAY"), m.zeiten[2].wochentage)
        // Without group or active fields the medication defaults to REGULAR and active.
        assertEquals("REGULAR", m.gruppe)
        assertTrue(m.aktiv)
    }

    @Test
    fun planstaendeNeuesteZuerst() {
        val p = MedJson.planstaende(JSONArray(
            """[{"id": "p1", "validFrom": "2024-01-01"},
                {"id": "p2", "validFrom": "2025-01-01", "medications": [{"id": "m1", "name": "X", "active": false}]}]""",
        ))
        // Plans come back with the newest validFrom first, whatever the input order. A plan
        // without medications gets an empty list.
        assertEquals(listOf("p2", "p1"), p.map { it.id })
        assertEquals(LocalDate.of(2025, 1, 1), p[0].gueltigAb)
        assertEquals(false, p[0].medikamente.single().aktiv)
        assertTrue(p[1].medikamente.isEmpty())
    }

    @Test
    fun arztbesuch() {
        // The blank specialty and the absent endDate and notes all map to null.
        assertEquals(
            Arztbesuch("a1", "GP", LocalDate.of(2025, 3, 12), LocalTime.of(9, 30), null, "Dr. Weiß", null, "Kontrolle", null),
            MedJson.arztbesuch(JSONObject(
                """{"id": "a1", "kind": "GP", "visitDate": "2025-03-12", "visitTime": "09:30", "endDate": null,
                   "practitioner": "Dr. Weiß", "specialty": "", "reason": "Kontrolle"}""",
            )),
        )
    }

    @Test
    fun uebersichtUeberspringtUnbekanntesUndLuecken() {
        val u = MedJson.uebersicht(JSONObject(
            """{"vitals": [
                 {"type": "PULSE", "latest": {"value": "kaputt", "measuredAt": "2025-03-10T06:00:00Z"},
                  "sparkline": [{"t": "2025-03-09T06:00:00Z", "v": 61}, {"t": "2025-03-10T06:00:00Z", "v": null}]},
                 {"type": "UNBEKANNT"},
                 {"type": "SPO2", "latest": {"value": 97, "measuredAt": "2025-03-10T06:00:00Z"}}]}""",
        ))
        // The unknown type is dropped entirely. An unparsable latest value drops only latest, not
        // the card, and sparkline points with a null value are skipped.
        assertEquals(listOf(Messart.PULS, Messart.SPO2), u.vitalwerte.map { it.messart })
        assertNull(u.vitalwerte[0].letzter)
        assertEquals(listOf(Instant.parse("2025-03-09T06:00:00Z") to BigDecimal("61")), u.vitalwerte[0].verlauf)
        assertEquals(BigDecimal("97"), u.vitalwerte[1].letzter?.wert)
        // Sections missing from the dashboard JSON give empty lists rather than exceptions.
        assertTrue(u.faellig.isEmpty())
        assertTrue(u.quellen.isEmpty())
    }

    @Test
    fun standAusVermerkUndFrist() {
        val e = MedJson.einnahme(JSONObject("""{"dueAt": "$faellig"}"""))
        val stunde = faellig.plusSeconds(3600)
        val tag = faellig.plusSeconds(86_400)
        // Recorded TAKEN, SKIPPED and MISSED win. An open intake becomes UEBERFAELLIG only after
        // more than one hour past dueAt (exactly one hour is still OFFEN), all-day intakes get one
        // day, and as-needed intakes stay OFFEN even two days later.
        assertEquals(
            listOf(EinnahmeStand.GENOMMEN, EinnahmeStand.AUSGELASSEN, EinnahmeStand.VERSAEUMT,
                EinnahmeStand.OFFEN, EinnahmeStand.UEBERFAELLIG, EinnahmeStand.OFFEN, EinnahmeStand.UEBERFAELLIG, EinnahmeStand.OFFEN),
            listOf(
                MedJson.stand(e.copy(zustand = "TAKEN")), MedJson.stand(e.copy(zustand = "SKIPPED")), MedJson.stand(e.copy(zustand = "MISSED")),
                MedJson.stand(e, stunde), MedJson.stand(e, stunde.plusMillis(1)),
                MedJson.stand(e.copy(ganztaegig = true), tag), MedJson.stand(e.copy(ganztaegig = true), tag.plusMillis(1)),
                MedJson.stand(e.copy(bedarf = true), tag.plusSeconds(86_400)),
            ),
        )
    }

    @Test
    fun rhythmus() {
        // One weekday with interval 1 reads "jede Woche" and with 3 "alle 3 Wochen", and all seven
        // days read "täglich". Unknown names are dropped and the rest are listed Monday first, and
        // no days give an empty string.
        fun r(tage: List<String>, wochen: Int? = null) = MedJson.rhythmus(Einnahmezeit(null, BigDecimal.ONE, "", tage, wochen))
        val alle = listOf("SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY")
        assertEquals(
            listOf("jede Woche", "alle 3 Wochen", "täglich", "Mo, Fr", ""),
            listOf(r(listOf("MONDAY"), 1), r(listOf("MONDAY"), 3), r(alle), r(listOf("FRIDAY", "XX", "MONDAY")), r(emptyList())),
        )
    }
}
