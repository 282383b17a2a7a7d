/*
 * Drives the doctor-visit screens from MainActivity using the Compose test APIs under Robolectric.
 * Visits are written into the account JSON konto and read back from it after each save. Helpers
 * build visits relative to today, open the full list, find nodes by text or position, and fetch
 * the last Intent the app started. The tests cover the group filter and the calendar hand-off,
 * creating, editing and deleting a visit, a server field error shown at its field, and the order
 * of groups and entries.
 */
package de.valvolia.vitacare.ui.termine

import android.app.Application
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import de.valvolia.vitacare.AblaufTest
import de.valvolia.vitacare.daten.Format
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 15 und 16: Arztbesuche und ihr Formular, von MainActivity aus gegen den Server-Stand-in. */
class ArztbesucheTest : AblaufTest() {

    /**
     * Captured once per test, so the offsets given to besuch and the expected dates are based on
     * the same day.
     */
    private val heute = LocalDate.now()

    /**
     * tage is the offset from today and is negative for past visits. Optional fields left null are
     * passed to JSONObject.put as null, which leaves that key out of the object.
     */
    private fun besuch(id: String, art: String, tage: Long, praxis: String? = null, fach: String? = null, zeit: String? = null, bis: Long? = null) =
        JSONObject().put("id", id).put("kind", art).put("visitDate", heute.plusDays(tage).toString()).put("visitTime", zeit)
            .put("endDate", bis?.let { heute.plusDays(it).toString() }).put("practitioner", praxis).put("specialty", fach)

    /**
     * Replaces the whole visits array; called with no arguments, the account has no visits.
     */
    private fun besuche(vararg b: JSONObject) = konto.put("visits", JSONArray(b.toList()))

    /**
     * Clicks the first node with exactly this text, scrolling to it first so it may start
     * off-screen.
     */
    private fun tippe(text: String) = ui.onAllNodesWithText(text)[0].performScrollTo().performClick()

    /**
     * Vertical position in the root of the first node containing the text, used to compare display
     * order.
     */
    private fun y(text: String) = ui.onAllNodesWithText(text, substring = true)[0].fetchSemanticsNode().positionInRoot.y

    /**
     * True when no node contains the text; used to assert that something is hidden.
     */
    private fun fehlt(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

    /**
     * Logs in, starts the activity and opens the full list through Alle Termine, returning only
     * once the list title is shown.
     */
    private fun zurListe() {
        angemeldet()
        starte()
        warteAuf("Alle Termine")
        tippe("Alle Termine")
        warteAuf("Termine und Befundnotizen")
    }

    /** Der zuletzt gestartete Intent. */
    private fun gestartet(): Intent = shadowOf(context as Application).let { a -> generateSequence { a.nextStartedActivity }.last() }

    @Test fun listeFilterUndKalender() {
        // Two upcoming visits, 3 and 5 days ahead, and one past visit from 10 days ago.
        besuche(
            besuch("a", "SPECIALIST", 3, "Praxis Herz", "Kardiologie", "10:00").put("reason", "Belastungs-EKG").put("notes", "Befund folgt"),
            besuch("b", "GP", 5),
            besuch("c", "OTHER", -10, "Praxis Alt").put("notes", "alles gut"),
        )
        zurListe()
        warteAuf("2 geplant")
        // Before filtering, the relative day labels, the count of past entries and the note text
        // are all shown.
        assertTrue(!fehlt("In 3 Tagen") && !fehlt("In 5 Tagen") && !fehlt("1 Eintrag") && !fehlt("Notiz: alles gut"))
        // Selecting the Kardiologie group leaves only visit a: the counter drops to 1, and both
        // the GP visit and the past visit disappear.
        tippe("Kardiologie")
        warteAuf("1 geplant")
        assertTrue(fehlt("In 5 Tagen") && fehlt("Praxis Alt"))

        val app = shadowOf(context as Application)
        // With activity checking on, the calendar intent finds no activity, and the screen reports
        // that there is no calendar app.
        app.checkActivities(true)
        tippe("In Kalender")
        warteAuf("keine Kalender-App")
        // With checking off, the intent is recorded instead, so it can be inspected.
        app.checkActivities(false)
        tippe("In Kalender")
        val i = gestartet()
        // The begin time is 10:00 three days ahead in the system zone; the end time asserted below
        // is one hour later, 3 600 000 ms.
        val beginn = heute.plusDays(3).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(Intent.ACTION_INSERT, i.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, i.data)
        // The title joins practitioner and specialty with a middle dot; the description joins
        // reason and notes with a blank line between them.
        assertEquals("Praxis Herz · Kardiologie", i.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Belastungs-EKG\n\nBefund folgt", i.getStringExtra(CalendarContract.Events.DESCRIPTION))
        assertEquals(beginn, i.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(beginn + 3_600_000, i.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
    }

    @Test fun anlegenBearbeitenLoeschen() {
        besuche()
        zurListe()
        tippe("Arztbesuch hinzufügen")
        warteAuf("Termin dokumentieren")
        tippe("Kardiologie")
        // 310 characters are typed, but the saved reason has 300, so input beyond 300 characters
        // is dropped.
        ui.onNodeWithText("Anlass & Vorbereitung").performScrollTo().performTextInput("x".repeat(310))
        ui.onNodeWithContentDescription("Uhrzeit waehlen").performScrollTo().performClick()
        warteAuf("Uhrzeit wählen")
        // Confirming the picker unchanged gives 09:00, the time later found in the saved visit.
        ui.onNodeWithText("OK").performClick()
        warteAuf("09:00")
        // With this toggle set, saving starts a calendar intent, checked below by its title.
        ui.onNode(isToggleable()).performScrollTo().performClick()
        tippe("Speichern")
        warteAuf("1 geplant")
        val v = konto.getJSONArray("visits").getJSONObject(0)
        // No practitioner was entered, so the key is null and the calendar title falls back to the
        // kind label Facharzt.
        assertEquals(listOf("SPECIALIST", "$heute", "09:00", "Kardiologie", 300, true),
            listOf(v["kind"], v["visitDate"], v["visitTime"], v["specialty"], v.getString("reason").length, v.isNull("practitioner")))
        assertEquals("Facharzt · Kardiologie", gestartet().getStringExtra(CalendarContract.Events.TITLE))

        tippe("Details")
        warteAuf("Befunde & Notizen")
        ui.onNodeWithText("Befunde & Notizen").performScrollTo().performTextInput("Befund gut")
        tippe("Speichern")
        warteAuf("1 geplant")
        val neu = konto.getJSONArray("visits")
        // Editing keeps a single entry with the same id and the earlier time, and only adds the
        // notes.
        assertEquals(listOf(1, v["id"], "Befund gut", "09:00"), listOf(neu.length(), neu.getJSONObject(0)["id"], neu.getJSONObject(0)["notes"], neu.getJSONObject(0)["visitTime"]))

        tippe("Details")
        warteAuf("Termin löschen")
        tippe("Termin löschen")
        // The confirmation names the kind and today's date as formatted by Format.datum.
        warteAuf("Facharzt am ${Format.datum(heute)} löschen?")
        ui.onNodeWithText("Löschen").performClick()
        warteAuf("Keine anstehenden Termine.")
        assertEquals(0, konto.getJSONArray("visits").length())
    }

    @Test fun feldfehlerDesServersAmFeld() {
        // A hospital stay that starts 2 days ago but ends 5 days ago; saving it unchanged makes
        // the server reject the end date.
        besuche(besuch("k", "HOSPITAL", -2, "Klinikum", bis = -5))
        zurListe()
        warteAuf("Klinikum")
        ui.onNodeWithContentDescription("Details anzeigen").performScrollTo().performClick()
        warteAuf("Termin löschen")
        tippe("Speichern")
        warteAuf("Das Ende liegt vor dem Beginn")
        // The error appears at the field only; no general hint about marked fields is shown.
        assertTrue(fehlt("markierten Felder"))
    }

    /** Gruppen aus getrimmter Fachrichtung oder Art; anstehend aufsteigend (ohne Uhrzeit zuerst), vergangen absteigend. */
    @Test fun gruppenReihenfolgeUndVerschwundenerFilter() {
        // Its specialty is blank, so the visit is grouped by its kind and shown as Hausarzt.
        val ecke = besuch("b", "GP", 2, "Praxis Ecke", "  ")
        besuche(
            besuch("a", "SPECIALIST", 2, "Praxis Herz", "Kardiologie ", "08:00"), ecke,
            besuch("h", "HOSPITAL", -4, "Klinikum", bis = 0),
            besuch("c", "OTHER", -30, "Praxis Alt"), besuch("d", "OTHER", -5, "Praxis Neu"),
        )
        // Reaches the list through the Mehr menu instead of zurListe; s is kept for the lifecycle
        // restart below.
        angemeldet()
        val s = starte()
        warteAuf("Guten ")
        ui.onAllNodesWithText("Mehr")[0].performClick()
        tippe("Arztbesuche")
        warteAuf("3 geplant")
        // Planned entries ascend by date, which puts Klinikum first (it started 4 days ago and
        // ends today). Of the two visits in 2 days, the one without a time precedes 08:00. Past
        // visits follow, newest first.
        assertEquals(listOf("Klinikum", "Praxis Ecke", "Praxis Herz", "Praxis Neu", "Praxis Alt"),
            listOf("Praxis Alt", "Praxis Herz", "Praxis Neu", "Klinikum", "Praxis Ecke").sortedBy(::y))
        // The trailing space is trimmed, so exactly two nodes read Kardiologie.
        assertTrue(!fehlt("Hausarzt") && ui.onAllNodesWithText("Kardiologie").fetchSemanticsNodes().size == 2)

        // Die gewählte Gruppe verschwindet beim Neuladen: die Liste zeigt wieder alles.
        tippe("Kardiologie")
        warteAuf("1 geplant")
        // Only the GP visit remains, so the selected Kardiologie group no longer exists.
        besuche(ecke)
        // Moving to CREATED and back to RESUMED reloads the data; the list must show Praxis Ecke
        // again rather than an empty filtered result.
        s.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        warteAuf("Praxis Ecke")
    }
}
