/*
 * Drives the app through Compose test nodes against the account JSON in konto, which each test
 * seeds before starting and reads back after saving. It covers the overview with medication
 * intakes, visits, device state and the last value, and the list of vital signs. It also covers
 * the per-sign detail with range and channel filters and deletion, and the entry form with local
 * and server checks. Oxygen settings and lab results round it off. Screen order is checked by
 * comparing vertical node positions from y.
 */
package de.valvolia.vitacare

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import de.valvolia.vitacare.daten.Format
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 6–12: Übersicht, Vitalwerte, Vitalwert-Detail, Wert erfassen, Sauerstoff, Blutwerte, Blutwert-Detail. */
class VitalwerteTest : AblaufTest() {

    /** Ein Messwert wie beim Server, [stunden] vor jetzt; ohne Kanal von Hand. */
    private fun m(id: String, typ: String, wert: Number, stunden: Long, kanal: String? = null, aenderbar: Boolean = true) =
        JSONObject().put("id", id).put("type", typ).put("value", wert).put("source", kanal ?: "MANUAL").put("channel", kanal)
            .put("measuredAt", Instant.now().minus(Duration.ofHours(stunden)).toString()).put("editable", aenderbar)

    /** Ersetzt die Messwerte des Kontos; die Größe ist älter als das Dashboard reicht. */
    private fun messwerte(vararg m: JSONObject) = konto.put("measurements", JSONArray(m.toList() + m("h", "HEIGHT", 165, 24 * 400)))

    /**
     * Uses the first match and scrolls it into view before clicking.
     */
    private fun tippe(text: String) = ui.onAllNodesWithText(text)[0].performScrollTo().performClick()
    /**
     * Vertical position of the first node containing text; a smaller value means higher on screen,
     * which is how list order is checked.
     */
    private fun y(text: String) = ui.onAllNodesWithText(text, substring = true)[0].fetchSemanticsNode().positionInRoot.y
    /** Zurück und warten, bis die Seite wieder geladen ist (sonst verschiebt das Laden die Zeilen unter dem Tippen). */
    private fun zurueck(text: String) = Espresso.pressBack().also { warteAuf(text) }
    /**
     * Counts every node whose text contains the given one, so a check for 1 also fails when the
     * text shows up in a second node.
     */
    private fun anzahl(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    /**
     * Reads the measurements currently in konto, in their stored order.
     */
    private fun gespeichert() = konto.getJSONArray("measurements").let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun start() {
        angemeldet()
        starte()
        warteAuf("Guten ")
    }

    /** Der Reiter Vitalwerte, geladen. */
    private fun reiterVitalwerte() {
        start()
        ui.onAllNodesWithText("Vitalwerte")[0].performClick()
        warteAuf("Sauerstoffsättigung")
    }

    @Test fun uebersicht() {
        // The time zone is set to the system one so that Format.uhrzeit below yields the local
        // schedule times.
        konto.put("timeZone", ZoneId.systemDefault().id).put("medications", JSONArray().put(JSONObject(
            """{"id": "med1", "name": "Ramipril", "strength": "5 mg", "schedules": [{"timeOfDay": "20:00", "dose": 0.5, "doseUnit": "Stück"}, {"timeOfDay": "08:00", "dose": 1, "doseUnit": "Stück"}]}""",
        ))).put("visits", JSONArray().put(JSONObject().put("id", "v").put("kind", "GP").put("visitDate", LocalDate.now().plusDays(3).toString()).put("practitioner", "Praxis Nord")))
        messwerte(m("s1", "SPO2", 95, 30), m("s2", "SPO2", 97, 1))
        Speicher.merkeGeraet(context, Speicher.Geraet("O2Ring 4711", "00:11:22:33:44:55", -1))
        Speicher.merkeStand(context, "ok", true)
        start()
        warteAuf("2 anstehend")
        // Two intakes are due, yet 08:00 appears once; the card shows the earlier intake although
        // the JSON lists 20:00 first.
        assertEquals(1, anzahl("08:00 Uhr"))
        // Eingetragen und Entfällt senden die Einnahme; die Karte rückt weiter.
        tippe("Eingetragen")
        warteAuf("20:00 Uhr")
        tippe("Entfällt")
        warteAuf("Keine anstehenden Einnahmen")
        // Each button press left one intake in konto, with status and due time, in the order
        // tapped.
        val vermerke = konto.getJSONArray("intakes").let { a -> List(a.length()) { a.getJSONObject(it) } }
        assertEquals(listOf("TAKEN" to "08:00", "SKIPPED" to "20:00"), vermerke.map {
            it.getString("status") to Format.uhrzeit(Instant.parse(it.getString("dueAt")))
        })
        // Kachel mit letztem Wert und Verlauf; die Größe aus dem letzten Messwert (Rückfall HEIGHT).
        val gemessen = LocalDate.ofInstant(Instant.parse(gespeichert().last().getString("measuredAt")), ZoneId.systemDefault())
        assertTrue(anzahl("97") == 1 && anzahl("SpO₂") == 1 && anzahl("165") == 1 && anzahl(Format.datum(gemessen)) == 1)
        ui.onNodeWithContentDescription("Verlauf Sauerstoffsättigung").assertExists()
        // Device name and success text come from the state stored through Speicher before the
        // start.
        assertTrue(anzahl("O2Ring 4711") == 1 && anzahl("Erfolgreich") == 1)
        tippe("Praxis Nord")
        warteAuf("Termine und Befundnotizen")
        zurueck("SpO₂")
        tippe("SpO₂")
        warteAuf("Verlauf · %")
    }

    @Test fun vitalwerte() {
        // value2 on the blood pressure entry supplies the second number of 130/85.
        messwerte(m("s1", "SPO2", 95, 30), m("s2", "SPO2", 97, 1), m("b", "BLOOD_PRESSURE", 130, 2).put("value2", 85))
        reiterVitalwerte()
        warteAuf("130/85 mmHg · ")
        // Puls und Gewicht ohne Wert; die Größe über den Rückfall.
        assertTrue(anzahl("97 % · ") == 1 && anzahl("165 cm · ") == 1 && anzahl("Noch kein Wert") == 2)
        ui.onNodeWithContentDescription("Verlauf Sauerstoffsättigung").assertExists()
        tippe("Sauerstoffgabe")
        warteAuf("Jede Angabe gilt")
        zurueck("130/85 mmHg · ")
        tippe("Blutwerte")
        warteAuf("Letzte Abnahme")
        zurueck("130/85 mmHg · ")
        ui.onNodeWithContentDescription("Wert erfassen").performClick()
        warteAuf("Standard-Eingabe")
    }

    @Test fun vitalwertDetail() {
        // s1 is 30 hours old and manual, s2 is 50 hours old from the oximeter and locked, and s3
        // is 60 days old from Withings, so the 30-day view holds two values.
        messwerte(m("s1", "SPO2", 95, 30), m("s2", "SPO2", 91, 50, "VIATOM", aenderbar = false), m("s3", "SPO2", 93, 24 * 60, "WITHINGS"))
        reiterVitalwerte()
        tippe("Sauerstoffsättigung")
        // 30 Tage: Liste neueste zuerst, der Wert vom Oximeter gesperrt; Kanäle aus allen Werten.
        warteAuf("2 Werte")
        assertTrue(y("95 %") < y("91 %"))
        ui.onNodeWithContentDescription("Verlauf Sauerstoffsättigung").assertExists()
        ui.onNodeWithContentDescription("Nicht änderbar").assertExists()
        tippe("1 Jahr")
        warteAuf("3 Werte")
        tippe("Withings · Einzelmessung")
        warteAuf("1 Wert")
        ui.onNodeWithText("1 Wert").assertExists()
        tippe("Alle Kanäle")
        warteAuf("3 Werte")
        // The first delete button belongs to the newest entry, s1, as the final stored list shows.
        ui.onAllNodesWithContentDescription("Wert löschen")[0].performScrollTo().performClick()
        warteAuf("Wert löschen?")
        // Nothing is deleted before confirming: three values plus the height are still stored.
        assertEquals(4, gespeichert().size)
        ui.onNodeWithText("Löschen").performClick()
        warteAuf("2 Werte")
        assertEquals(listOf("s2", "s3", "h"), gespeichert().map { it.getString("id") })
    }

    @Test fun wertErfassen() {
        messwerte()
        reiterVitalwerte()
        ui.onNodeWithContentDescription("Wert erfassen").performClick()
        warteAuf("Standard-Eingabe")
        tippe("Blutdruck")
        // Messart.pruefe am Feld; ungültig wird nichts gesendet.
        feld("Systolisch (mmHg)").performTextInput("400")
        ui.onNode(hasText("Systolisch (mmHg)") and hasText("Erlaubt: 50 bis 300 mmHg")).assertExists()
        feld("Systolisch (mmHg)").performTextReplacement("130")
        knopf("Speichern").performScrollTo().performClick()
        ui.onNode(hasText("Diastolisch (mmHg)") and hasText("Bitte eine Zahl angeben")).assertExists()
        // Der Feldfehler des Servers steht an seinem Feld.
        feld("Diastolisch (mmHg)").performTextInput("85")
        feld("Notiz").performTextInput("x".repeat(501))
        knopf("Speichern").performScrollTo().performClick()
        warteAuf("Höchstens 500 Zeichen")
        ui.onNode(hasText("Notiz") and hasText("Höchstens 500 Zeichen")).assertExists()
        // Only the height is stored, so the request the server turned down saved nothing.
        assertEquals(1, gespeichert().size)
        feld("Notiz").performTextReplacement("nach dem Spaziergang")
        knopf("Speichern").performScrollTo().performClick()
        warteAuf("130/85 mmHg · ")
        val neu = gespeichert().last()
        assertEquals(listOf("BLOOD_PRESSURE", 130, 85, "nach dem Spaziergang"), listOf("type", "value", "value2", "note").map(neu::get))
        // The saved time lies within five minutes of now, as no time was entered in the form.
        assertTrue(Duration.between(Instant.parse(neu.getString("measuredAt")), Instant.now()) < Duration.ofMinutes(5))
    }

    @Test fun sauerstoffNeuesteZuerstSonstLeer() {
        // The older entry comes first in the JSON, and the newer gives its rate as a string; the
        // page must still list the newer first and format it as 2,0.
        konto.put("oxygen", JSONArray("""[{"validFrom": "2024-11-15T00:00:00Z", "litersPerMinute": 1.5},
            {"validFrom": "2025-04-01T00:00:00Z", "litersPerMinute": "2", "note": "nachts"}]"""))
        reiterVitalwerte()
        tippe("Sauerstoffgabe")
        warteAuf("L/min")
        assertTrue(y("2,0 L/min") < y("1,5 L/min") && anzahl("nachts") == 1)
        konto.put("oxygen", JSONArray())
        // Going back and reopening must load the oxygen list again, since konto was emptied after
        // the first view.
        zurueck("Noch kein Wert")
        tippe("Sauerstoffgabe")
        warteAuf("Keine Sauerstoffgabe erfasst.")
    }

    /** Die Blutwerte der Saat (Hämoglobin zweimal, zuletzt zu niedrig, und CRP) über Vitalwerte. */
    private fun blutwerte() {
        reiterVitalwerte()
        tippe("Blutwerte")
        warteAuf("Letzte Abnahme")
    }

    @Test fun blutwerteNachKategorie() {
        blutwerte()
        // These values come from the account data already in konto, with no seeding in this test.
        assertTrue(anzahl("Letzte Abnahme: 20.05.2025") == 1 && anzahl("2 Parameter · 1 außerhalb des Referenzbereichs") == 1)
        // Each category heading sits above the rows that follow it in this chain.
        assertTrue(y("Blutbild") < y("Hämoglobin") && y("Hämoglobin") < y("Entzündung") && y("Entzündung") < y("< 5,0 mg/l"))
        assertTrue(anzahl("11,8 g/dl") == 1 && anzahl("↓ niedrig") == 1 && anzahl("Ref. 12,0–16,0 g/dl") == 1)
    }

    @Test fun blutwertDetailMitAllenAbnahmenSonstLeer() {
        blutwerte()
        ui.onNodeWithContentDescription("Verlauf Hämoglobin").performScrollTo().performClick()
        // The detail lists both draws with the newer above, the older value and the reference
        // range legend.
        warteAuf("Verlauf über 2 Abnahmen")
        ui.onNodeWithContentDescription("Verlauf Hämoglobin, 2 Werte").assertExists()
        assertTrue(y("20.05.2025") < y("11.02.2025") && anzahl("12,4 g/dl") == 1 && anzahl("Fläche: Referenzbereich") == 1)
        zurueck("Letzte Abnahme")
        // Verschwindet der Parameter, zeigt das Detail den leeren Zustand.
        konto.put("labResults", JSONArray())
        ui.onNodeWithContentDescription("Verlauf CRP").performScrollTo().performClick()
        warteAuf("Den Parameter gibt es nicht mehr.")
    }
}
