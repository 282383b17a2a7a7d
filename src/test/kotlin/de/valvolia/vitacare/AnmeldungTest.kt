/*
 * Drives the sign-in area of MainActivity through its UI. Each test begins on the signed-out
 * screen that the @Before step waits for, types into fields found by their labels, and checks two
 * things: the messages on screen and the state left in Speicher and in the server's records. The
 * last test checks none of that and instead inspects the intents the activity started.
 */
package de.valvolia.vitacare

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 2, 3, 4 und 31 im Anmeldebereich: Anmelden, Konto erstellen, Passwort vergessen, rechtliche Verweise. */
class AnmeldungTest : AblaufTest() {

    private lateinit var s: ActivityScenario<MainActivity>

    @Before fun anmeldebereich() {
        s = starte()
        // Waiting for the sign-up prompt makes sure the signed-out screen is showing before any
        // test types into it.
        warteAuf("Noch kein Konto?")
    }

    @Test fun anmelden() {
        feld("E-Mail-Adresse").performTextInput("erika@example.org")
        // With only the e-mail filled in, the sign-in button must stay disabled.
        knopf("Anmelden").assertIsNotEnabled()
        feld("Passwort").performTextInput("falsch")
        klicke("Anmelden")
        // A wrong password yields this message instead of a sign-in. The field is then replaced
        // rather than appended to, so the retry sends only the correct password.
        warteAuf("E-Mail-Adresse oder Passwort ist falsch")
        feld("Passwort").performTextReplacement("beispielpasswort")
        klicke("Anmelden")
        warteAuf(", Erika")
        // The stored account label is built as display name followed by the address in
        // parentheses.
        assertEquals("Erika Beispiel (erika@example.org)", Speicher.konto(context))
        // The locally stored session key must map to this test's account in the server's key
        // table.
        assertEquals(konto, server.schluessel[Speicher.schluessel(context)])
    }

    @Test fun kontoErstellen() {
        klicke("Konto erstellen")
        feld("Anzeigename").performTextInput("Max Neu")
        feld("E-Mail-Adresse").performTextInput("erika@example.org")
        feld("Passwort").performTextInput("zwoelfzeichen")
        // The repeated password differs by one trailing character, so registration stays disabled
        // until both entries match.
        feld("Passwort wiederholen").performTextInput("zwoelfzeichen!")
        knopf("Registrieren").assertIsNotEnabled()
        feld("Passwort wiederholen").performTextReplacement("zwoelfzeichen")
        klicke("Registrieren")
        warteAuf("Diese E-Mail-Adresse ist schon registriert")
        // Matching both texts on one node ties the duplicate-address error to the e-mail field
        // itself, not just to somewhere on the screen.
        ui.onNode(hasText("E-Mail-Adresse") and hasText("Diese E-Mail-Adresse ist schon registriert")).assertExists()
        feld("E-Mail-Adresse").performTextReplacement("max@example.org")
        klicke("Registrieren")
        warteAuf(", Max")
        assertEquals("Max Neu (max@example.org)", Speicher.konto(context))
    }

    @Test fun passwortVergessen() {
        feld("E-Mail-Adresse").performTextInput("erika@")
        klicke("Passwort vergessen?")
        klicke("Link anfordern")
        warteAuf("Bitte eine gültige E-Mail-Adresse angeben")
        feld("E-Mail-Adresse").performTextReplacement("erika@example.org")
        klicke("Link anfordern")
        warteAuf("Wenn es ein Konto mit dieser Adresse gibt")
        // After the incomplete address was rejected and the full one accepted, exactly one reset
        // request is recorded on the account.
        assertEquals(1, konto.getJSONArray("passwordResets").length())
    }

    @Test fun rechtlicheVerweiseOeffnenDenBrowser() {
        for ((text, adresse) in listOf("Impressum" to Rechtliches.IMPRESSUM, "Datenschutz" to Rechtliches.DATENSCHUTZ)) {
            klicke(text)
            // nextStartedActivity consumes the intent it returns, so each loop round sees only the
            // intent started by its own click.
            val i = shadowOf(context as Application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to adresse, i.action to i.dataString)
        }
    }
}
