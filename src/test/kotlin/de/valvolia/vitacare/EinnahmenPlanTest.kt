/*
 * Unit-tests the pure functions of Einnahmen.Plan without UI or server: the due window, the choice
 * of the next alarm, parsing of the plan JSON, and the confirmation queue kept as a JSONArray. All
 * times are epoch milliseconds around one fixed instant, so results do not depend on the clock.
 */
package de.valvolia.vitacare

import de.valvolia.vitacare.Einnahmen.Plan
import java.time.Instant
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Einnahmen.Plan: Fälligkeitsfenster, Wahl des nächsten Weckers, Lesen des Plans und die Warteschlange der Bestätigungen. */
class EinnahmenPlanTest {

    private val jetzt = Instant.parse("2025-03-10T12:00:00Z").toEpochMilli()
    /**
     * One hour in milliseconds.
     */
    private val h = 3_600_000L
    /**
     * The second field is derived from the due time, so the queue keys come out as id@d<time>, for
     * example a@d<now>.
     */
    private fun e(id: String, um: Long) = Einnahmen.Einnahme(id, "d$um", um, id, "", "")

    @Test fun faelligIstDasFensterDerLetztenDreiStundenJeZeitpunkt() {
        // The window is (now − 3 h, now]. a, at exactly now − 3 h, is excluded, and so is e, one
        // millisecond after now. b and c share one slot, and slots come back in ascending time
        // order.
        val plan = listOf(e("a", jetzt - 3 * h), e("b", jetzt - 3 * h + 1), e("c", jetzt - 3 * h + 1), e("d", jetzt), e("e", jetzt + 1), e("f", jetzt - h))
        assertEquals(listOf(jetzt - 3 * h + 1 to listOf("b", "c"), jetzt - h to listOf("f"), jetzt to listOf("d")),
            Plan.faellig(plan, jetzt, emptySet()).map { t -> t.um to t.einnahmen.map { it.medikament } })
        // Passing f's key as already confirmed removes its slot entirely rather than leaving it
        // empty.
        assertEquals(listOf(jetzt - 3 * h + 1, jetzt), Plan.faellig(plan, jetzt, setOf(plan[5].schluessel)).map { it.um })
    }

    @Test fun naechsterWeckerIstDieFruehesteKuenftigeUngemeldete() {
        val plan = listOf(e("a", jetzt), e("b", jetzt + 5), e("c", jetzt + 2))
        // Only intakes strictly after now count: a, at now, is skipped and c, at now + 2, wins.
        // Confirming c moves the choice to b.
        assertEquals(jetzt + 2, Plan.naechster(plan, jetzt, emptySet()))
        assertEquals(jetzt + 5, Plan.naechster(plan, jetzt, setOf(plan[2].schluessel)))
        // With nothing later than now + 5, the result is null.
        assertNull(Plan.naechster(plan, jetzt + 5, emptySet()))
    }

    @Test fun liesVerschiebtGanztaegigesUndUebergehtUnlesbares() {
        val plan = Plan.lies(JSONArray("""[
            {"medicationId": "m2", "medicationName": "B", "dueAt": "2025-03-10T00:00:00Z", "allDay": true, "dose": 2.50, "doseUnit": "mg"},
            {"medicationId": "m1", "medicationName": "A", "dueAt": "2025-03-10T08:00:00Z", "strength": null, "dose": 1},
            {"medicationId": "", "dueAt": "2025-03-10T08:00:00Z"}, {"medicationId": "m3", "dueAt": "morgen"}, 7]"""))
        // Entries with an empty medication id, an unparsable dueAt, or a non-object are skipped. A
        // dose of 2.50 prints as 2,5 followed by its unit. A missing or null strength becomes an
        // empty string.
        assertEquals(listOf(Triple("A", "", "1"), Triple("B", "", "2,5 mg")), plan.map { Triple(it.name, it.staerke, it.dosis) })
        // The all-day entry at midnight ends up 9 hours after midnight UTC, which sorts it behind
        // the 08:00 entry.
        assertEquals(listOf(8 * h, 9 * h), plan.map { it.um - Instant.parse("2025-03-10T00:00:00Z").toEpochMilli() })
    }

    @Test fun warteschlangeErsetztDieselbeEinnahmeUndEntferntNurDasGesendete() {
        val a = e("a", jetzt)
        val erst = Plan.mitBestaetigung(JSONArray(), a, Instant.ofEpochMilli(jetzt))
        // Confirming a a second time replaces its entry instead of adding one, so a, a again and
        // then b leave two entries.
        val beide = Plan.mitBestaetigung(Plan.mitBestaetigung(erst, a, Instant.ofEpochMilli(jetzt + 1)), e("b", jetzt), Instant.ofEpochMilli(jetzt))
        assertEquals(setOf("a@d$jetzt", "b@d$jetzt"), Plan.bestaetigt(beide))
        assertEquals(2, beide.length())
        // Das ältere Gesendete trifft die neuere Bestätigung nicht.
        assertEquals(2, Plan.ohne(beide, erst.getJSONObject(0)).length())
        // Removing the entry actually stored for a leaves only b's confirmation.
        assertEquals(setOf("b@d$jetzt"), Plan.bestaetigt(Plan.ohne(beide, beide.getJSONObject(0))))
    }
}
