/*
 * Tests the Mehr tab and the pages reached from it: sign-out with and without a reachable server,
 * navigation to each sub-page and back, profile editing with field errors, and the colour scheme
 * setting. Every UI test first calls mehr(), which signs in, starts MainActivity, opens the tab
 * and stores the scenario in s for later recreate and window checks. The last test needs no UI and
 * reads the scheme directly.
 */
package de.valvolia.vitacare

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import de.valvolia.vitacare.ui.theme.Darstellung
import de.valvolia.vitacare.ui.theme.Farbschema
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 5, 25, 26 und 27 vom Reiter Mehr aus: Abmelden, Mehr, Profil, Einstellungen; dazu Darstellungs Rückfall. */
class MehrTest : AblaufTest() {

    /**
     * Set only by mehr(); hell() and recreate() read it, so mehr() must run first.
     */
    private lateinit var s: ActivityScenario<MainActivity>

    private fun mehr() {
        angemeldet()
        s = starte()
        warteAuf("Guten ")
        ui.onAllNodesWithText("Mehr")[0].performClick()
        warteAuf("Abmelden")
    }

    /** Das Feld [feld] zeigt [wert] (Inhalt oder Text darunter). */
    private fun zeigt(feld: String, wert: String) = ui.onNode(hasText(feld) and hasText(wert)).assertExists()

    /**
     * Restricted to dialog descendants because the Mehr page itself also shows an Abmelden text.
     */
    private fun bestaetigeAbmelden() = ui.onNode(hasText("Abmelden") and hasAnyAncestor(isDialog())).performClick()

    @Test fun abmelden() {
        mehr()
        klicke("Abmelden")
        warteAuf("Abmelden?")
        // While the confirmation dialog is open, the key is still stored.
        assertEquals("test-schluessel", Speicher.schluessel(context))
        bestaetigeAbmelden()
        warteAuf("Noch kein Konto?")
        // Confirmed sign-out removes the key both from the server's table and locally.
        assertTrue(server.schluessel.isEmpty())
        assertNull(Speicher.schluessel(context))
    }

    @Test fun abmeldenOhneServerMeldetAbgemeldet() {
        mehr()
        klicke("Abmelden")
        // Stopping the server before confirming makes the sign-out request fail; the key is still
        // removed locally, and a notice reports the sign-out.
        server.stop()
        bestaetigeAbmelden()
        warteAuf("Verstanden")
        ui.onNodeWithText("Abgemeldet").assertExists()
        assertNull(Speicher.schluessel(context))
    }

    @Test fun mehrFuehrtZuJederSeite() {
        mehr()
        // EB is the initials of the signed-in name Erika Beispiel.
        listOf("Erika Beispiel", "erika@example.org", "EB", "Impressum", "Datenschutz").forEach { ui.onNodeWithText(it).assertExists() }
        for (t in listOf("Profil", "Erinnerungen", "Einstellungen", "Blutwerte", "Arztbesuche", "Standort", "Akku")) {
            klicke(t)
            // Leaving the Mehr page is detected by its Abmelden text disappearing; only then is
            // the sub-page title looked for.
            ui.waitUntil(15_000) { ui.onAllNodesWithText("Abmelden").fetchSemanticsNodes().isEmpty() }
            ui.onAllNodesWithText(t)[0].assertExists()
            Espresso.pressBack()
            warteAuf("Abmelden")
        }
    }

    @Test fun profil() {
        mehr()
        klicke("Profil")
        warteAuf("Geburtsdatum")
        // Height shows without a unit, and weight shows with a decimal comma and kg.
        for ((f, w) in listOf("Name" to "Erika Beispiel", "E-Mail" to "erika@example.org", "Geburtsdatum" to "12.05.1948", "Größe" to "165", "Gewicht" to "68,4 kg"))
            zeigt(f, w)
        ui.onNodeWithText("Weiblich").assertIsSelected()
        // Re-reads the account's HEIGHT measurements on each call, so counts before and after
        // saving can be compared.
        val groessen = { konto.getJSONArray("measurements").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.filter { it.getString("type") == "HEIGHT" } } }
        // Feldfehler des Servers am Feld; nichts weiter gesendet.
        feld("Name").performTextReplacement(" ")
        klicke("Speichern")
        warteAuf("Bitte einen Namen angeben")
        zeigt("Name", "Bitte einen Namen angeben")
        // Nur der Name ist geändert: die Größe bleibt ungesendet.
        feld("Name").performTextReplacement("Erika Muster")
        klicke("Speichern")
        warteAuf("Gespeichert.")
        // Still exactly one height measurement, so the unchanged height was not sent.
        assertEquals("Erika Muster" to 1, konto.getString("displayName") to groessen().size)
        Espresso.pressBack()
        klicke("Profil")
        warteAuf("Geburtsdatum")
        zeigt("Name", "Erika Muster")
        feld("Größe").performTextReplacement("170")
        klicke("Speichern")
        warteAuf("Gespeichert.")
        // Changing the height adds a HEIGHT measurement whose value is the new one.
        assertEquals(170, groessen().last().getInt("value"))
    }

    @Test fun einstellungenSchaltenDasFarbschemaUndBehaltenEs() {
        mehr()
        klicke("Einstellungen")
        warteAuf("Darstellung")
        knopf("Trink-Modus").assertExists()
        // The default SYSTEM scheme comes out light here.
        assertTrue(hell())
        klicke("Dunkel")
        ui.waitForIdle()
        assertFalse(hell())
        // Recreating the activity checks that the dark choice is stored, not only held in memory.
        s.recreate()
        warteAuf("Guten ")
        assertFalse(hell())
    }

    /** Das Thema setzt helle Systemleisten genau im hellen Schema. */
    private fun hell(): Boolean {
        var hell = false
        // ActivityScenario.onActivity returns only after the block has run, so the captured value
        // is set by the time it is returned.
        s.onActivity { hell = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
        return hell
    }

    @Test fun darstellungFaelltAufSystemZurueck() {
        // Without a stored choice, the scheme is SYSTEM.
        assertEquals(Farbschema.SYSTEM, Darstellung.farbschema(context))
        // commit() writes synchronously, so the next read sees the unknown name and must fall back
        // to SYSTEM.
        context.getSharedPreferences("vitacare-einstellungen", 0).edit().putString("farbschema", "LILA").commit()
        assertEquals(Farbschema.SYSTEM, Darstellung.farbschema(context))
    }
}
