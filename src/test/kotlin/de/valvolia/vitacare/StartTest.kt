/*
 * Starts MainActivity without and then with a stored key. Without one, the sign-in area appears
 * and a screenshot is written. With one, every tab title from Reiter shows, and back presses walk
 * up from a settings subpage.
 */
package de.valvolia.vitacare

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import de.valvolia.vitacare.ui.Reiter
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** Job 1: der Start. Der erste Test ist zugleich der Startbefehl des README (Bild in target/start.png). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AblaufTest() {

    @Test fun ohneSchluesselDerAnmeldebereich() {
        val s = starte()
        warteAuf("Noch kein Konto?")
        // The native graphics mode set on the class makes Robolectric draw real pixels for this
        // image.
        bild(s, File("target/start.png"))
    }

    @Test fun mitSchluesselFuenfReiterUndZurueckUeberDenNavigator() {
        angemeldet()
        starte()
        warteAuf("Guten ")
        for (r in Reiter.entries) ui.onAllNodesWithText(r.titel)[0].assertExists()
        ui.onAllNodesWithText("Mehr")[0].performClick()
        warteAuf("Einstellungen")
        ui.onNodeWithText("Einstellungen").performClick()
        warteAuf("Darstellung")
        // Unterseite → Wurzel des Reiters → Übersicht.
        Espresso.pressBack()
        warteAuf("Abmelden")
        Espresso.pressBack()
        warteAuf("Guten ")
        // No Abmelden node remains, so the second back press left the root of the Mehr tab.
        assertTrue(ui.onAllNodesWithText("Abmelden").fetchSemanticsNodes().isEmpty())
    }
}
