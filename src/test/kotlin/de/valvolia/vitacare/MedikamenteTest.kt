/*
 * Checks the medications tab of MainActivity against an account seeded with medications and plan
 * history, opened through the intent MainActivity.oeffne builds. The single test walks the tab's
 * views in order: the current list, then intakes, then history. After each action it reads the
 * screen texts in display order and the intakes recorded on the account.
 */
package de.valvolia.vitacare

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.ui.Reiter
import java.time.LocalDate
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 13: der Reiter Medikamente, geöffnet wie aus der Erinnerung (MainActivity.oeffne). */
class MedikamenteTest : AblaufTest() {

    /** Alle Texte in Bildschirmfolge; die, die [teil] enthalten. */
    private fun texte() = ui.onAllNodesWithText("", substring = true).fetchSemanticsNodes()
        .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
    /**
     * Matches by substring, so "medikation" picks up all three group headings.
     */
    private fun texte(teil: String) = texte().filter { teil in it }

    /**
     * Intakes recorded on the account; empty while the key is absent.
     */
    private fun intakes() = konto.optJSONArray("intakes")?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()

    @Test fun aktuellEinnahmenHistorie() {
        // Covers each section, an entry without a section, an inactive entry, a start date far in
        // the future, and a schedule with no time but a two-week interval.
        konto.put("medications", JSONArray("""[
            {"id": "z", "name": "Zopiclon", "strength": "7,5 mg", "form": "Tablette", "activeIngredient": "Zopiclon",
             "reason": "Schlaf", "notes": "Nur abends", "schedules": [{"timeOfDay": "22:00", "dose": 0.5, "doseUnit": "Stück"}]},
            {"id": "b", "name": "Bisoprolol", "strength": "2,5 mg", "section": "REGULAR", "schedules": [{"timeOfDay": "08:00",
             "dose": 1, "doseUnit": "Stück", "weekdays": ["MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"]}]},
            {"id": "x", "name": "Abgesetzt", "active": false},
            {"id": "d", "name": "Vitamin D3", "section": "SELF", "startDate": "2099-01-05",
             "schedules": [{"dose": 1, "doseUnit": "Kapsel", "weekdays": ["MONDAY"], "intervalWeeks": 2}]},
            {"id": "i", "name": "Ibuprofen", "section": "AS_NEEDED"}]"""))
        // Two plan versions for the history view; only their validFrom dates are checked.
        konto.put("plans", JSONArray("""[{"id": "p1", "validFrom": "2024-01-15"},
            {"id": "p2", "validFrom": "2025-05-01", "medications": [{"id": "b", "name": "Bisoprolol"}]}]"""))
        angemeldet()
        ActivityScenario.launch<MainActivity>(MainActivity.oeffne(context, Reiter.MEDIKAMENTE))
        warteAuf("Zopiclon")
        // Aktuell: Gruppen in fester Folge, darin nach Name; Inaktives fehlt.
        assertEquals(listOf("Dauermedikation", "Bedarfsmedikation", "Selbstmedikation"), texte("medikation"))
        // Zopiclon has no section yet appears after Bisoprolol in the regular group, so a missing
        // section counts as regular there. The inactive entry does not appear.
        assertEquals(listOf("Bisoprolol", "Zopiclon", "Ibuprofen", "Vitamin D3"), texte().filter { it in setOf("Zopiclon", "Bisoprolol", "Abgesetzt", "Vitamin D3", "Ibuprofen") })
        // Expected formatting: a dose of 0.5 prints as 0,5; each time carries a time-of-day label;
        // all seven weekdays read täglich; a schedule without time reads Ganztägig; and
        // intervalWeeks 2 reads alle 2 Wochen.
        for (t in listOf("7,5 mg · Tablette", "Wirkstoff: Zopiclon", "Grund: Schlaf", "Nur abends", "Zur Nacht · 22:00", "0,5 Stück",
            "Morgens · 08:00", "1 Stück · täglich", "Ganztägig", "1 Kapsel · alle 2 Wochen")) ui.onNodeWithText(t).assertExists()
        // Einnahmen: heute, eintragen und zurücknehmen, Woche zurück.
        knopf("Einnahmen").performScrollTo().performClick()
        warteAuf("Bisoprolol 2,5 mg")
        ui.onNodeWithText(Format.datum(LocalDate.now())).assertExists()
        // Presses the first clickable Genommen; the recorded intake shows that it belongs to
        // Bisoprolol.
        ui.onAllNodes(hasText("Genommen") and hasClickAction())[0].performScrollTo().performClick()
        warteAuf("Zurücknehmen")
        assertEquals(listOf("b" to "TAKEN"), intakes().map { it.getString("medicationId") to it.getString("status") })
        knopf("Zurücknehmen").performScrollTo().performClick()
        // Waits until no Zurücknehmen text is left, after which the account must hold no intake.
        ui.waitUntil(15_000) { texte("Zurücknehmen").isEmpty() }
        assertEquals(0, intakes().size)
        ui.onNodeWithContentDescription("Woche davor").performClick()
        // Stepping back one week shows that week's date, formatted like today's.
        warteAuf(Format.datum(LocalDate.now().minusWeeks(1)))
        // Historie: neueste zuerst; ohne Stand der Leerhinweis.
        knopf("Historie").performScrollTo().performClick()
        warteAuf("Gültig ab")
        // The newest validFrom comes first, formatted as dd.MM.yyyy.
        assertEquals(listOf("Gültig ab 01.05.2025", "Gültig ab 15.01.2024"), texte("Gültig ab"))
        konto.put("plans", JSONArray())
        // Switching to Aktuell and back makes the history show the emptied plans, and with them
        // the empty hint.
        knopf("Aktuell").performScrollTo().performClick()
        knopf("Historie").performScrollTo().performClick()
        warteAuf("Noch kein Stand gespeichert")
    }
}
