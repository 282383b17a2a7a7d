/*
 * Drives the drinking-mode settings page and its fullscreen view from MainActivity against a local
 * ZentraleServer built on the test account. seite() must run first in every test, because it
 * creates hub and szenario, which the @After method closes. starteLive() then acts as the network
 * side: it waits for the app's discovery and resolve listeners on the NsdManager shadow, feeds
 * them the hub's port, host and fingerprint, and waits until the screen shows live. The tests
 * cover loading the access data, the PIN dialog, adding, changing and voiding entries, the offline
 * fallback, night dimming and leaving the mode.
 */
package de.valvolia.vitacare.ui.trink

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.WindowManager
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import de.valvolia.vitacare.AblaufTest
import de.valvolia.vitacare.MainActivity
import de.valvolia.vitacare.trink.Suche
import java.net.InetAddress
import java.net.URI
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import stubs.ZentraleServer

/** Jobs 28 und 29: die Trink-Modus-Seite und das Vollbild, mit dem Stand-in der Zentrale. */
class TrinkModusTest : AblaufTest() {

    private lateinit var hub: ZentraleServer
    private lateinit var szenario: ActivityScenario<MainActivity>

    @After fun stoppeZentrale() {
        szenario.close()
        hub.stop()
    }

    /** Mit einer Zentrale angemeldet die App starten und Mehr → Einstellungen → Trink-Modus öffnen. */
    private fun seite(pin: String?) {
        // A null pin gives a hub without a room PIN, which the page warns about.
        hub = ZentraleServer(server, konto, pin)
        angemeldet()
        szenario = starte()
        klick("Mehr")
        klick("Einstellungen")
        klick("Trinkprotokoll des Zimmers auf diesem Gerät")
        // Returns only after the access data from Vitacare have been stored.
        warteAuf("Zugang gespeichert")
    }

    private fun klick(text: String) {
        // Waits up to 15 s for the text, then clicks the first match, since the same label can
        // appear more than once.
        ui.waitUntil(15_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        ui.onAllNodesWithText(text).onFirst().performClick()
    }

    private fun pin(pin: String) {
        // The PIN dialog is opened by a long press on the mode's header.
        ui.onNodeWithContentDescription("Trink-Modus. Lange drücken zum Ändern.").performTouchInput { longClick() }
        warteAuf("Zentralen-PIN")
        ui.onNodeWithText("Zentralen-PIN").performTextInput(pin)
        klick("Bestätigen")
    }

    private fun starten() = ui.onNodeWithText("Trink-Modus starten").performScrollTo().performClick()

    /** „Trink-Modus starten“; der NsdManager-Schatten meldet die Zentrale, sobald die App sucht. */
    private fun starteLive() {
        starten()
        val nsd = Shadow.extract<ShadowNsdManager>(context.getSystemService(NsdManager::class.java))
        val dienst = NsdServiceInfo().apply { serviceName = "Zentrale"; serviceType = Suche.DIENST }
        // Polls until the shadow holds listeners, because they exist only once the app has begun
        // discovery or resolution.
        fun <T> sobald(hole: () -> List<T>?): List<T> {
            ui.waitUntil(5_000) { !hole().isNullOrEmpty() }
            return hole()!!
        }
        // Reporting the service to each discovery listener leads the app to resolve it, which
        // creates the resolve listeners awaited next.
        sobald { nsd.getDiscoveryListeners(Suche.DIENST) }.forEach { it.onServiceFound(dienst) }
        sobald { nsd.getResolveListeners(dienst) }.forEach {
            it.onServiceResolved(NsdServiceInfo().apply {
                serviceName = dienst.serviceName
                serviceType = dienst.serviceType
                port = hub.port
                // The host is taken from the hub's URL, and the fp attribute carries the
                // certificate fingerprint the app checks.
                hostAddresses = listOf(InetAddress.getByName(URI(hub.adresse()).host))
                setAttribute("fp", hub.fingerabdruck)
            })
        }
        // The live label appears once the app has connected to the resolved hub.
        ui.waitUntil(15_000) { ui.onAllNodesWithText("live").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun seiteHoltDenZugangWarntOhnePinUndStartet() {
        seite(pin = null)
        val fp = hub.fingerabdruck
        ui.onNodeWithText("Zentrale Zimmer 12").assertExists()
        // The page shows the first 8 and the last 4 characters of the fingerprint.
        ui.onNodeWithText("Fingerabdruck ${fp.take(8)}…${fp.takeLast(4)}").assertExists()
        ui.onNodeWithText("kein Zimmer-PIN gesetzt", substring = true).assertExists()
        // Renames the device under the server's lock; fetching the access data again must show the
        // new name.
        synchronized(server) { konto.getJSONArray("devices").getJSONObject(0).put("name", "Zentrale Zimmer 14") }
        klick("Zugang neu aus Vitacare holen")
        warteAuf("Zentrale Zimmer 14")
        starteLive()
    }

    @Test fun vollbildLiveMitPinNachtragAenderungAufhebungUndEnde() {
        seite(pin = "4711")
        starteLive()
        Espresso.pressBack()
        // A wrong PIN shows the Zentrale's message while the dialog stays open, so the correct PIN
        // is typed into the same field.
        pin("1234")
        warteAuf("Der Zimmer-PIN ist falsch.")
        ui.onNodeWithText("Zentralen-PIN").performTextInput("4711")
        klick("Bestätigen")
        klick("Wasser (200 ml)")
        feld("Menge in ml").performTextReplacement("250")
        // The time is now in Europe/Berlin as HH:MM, so the entry falls on the day being shown.
        feld("Uhrzeit HH:MM").performTextReplacement(LocalTime.now(ZoneId.of("Europe/Berlin")).toString().take(5))
        klick("Speichern")
        warteAuf("Wasser – 250 ml")
        // The minus button opens the entry's editor; changing 250 to 300 marks it as changed.
        klick("−")
        feld("Menge in ml").performTextReplacement("300")
        klick("Speichern")
        warteAuf("Wasser – 300 ml (geändert)")
        klick("−")
        klick("Eintrag löschen")
        klick("Löschen")
        // After deletion the entry disappears from the list.
        ui.waitUntil(15_000) { ui.onAllNodesWithText("Wasser – 300 ml", substring = true).fetchSemanticsNodes().isEmpty() }
        // The newest hydration entry is the one just added; it keeps 300 ml with adjusted and
        // voided both set.
        val eintrag = konto.getJSONArray("hydrationEntries").let { it.getJSONObject(it.length() - 1) }
        assertEquals(listOf(300, true, true), listOf(eintrag.getInt("ml"), eintrag.getBoolean("adjusted"), eintrag.getBoolean("voided")))
        // Ohne Zentrale schlägt ein Nachtrag fehl: der Dialog bleibt offen und nennt den Grund.
        hub.stop()
        // Stopping the hub switches the status to nicht live.
        warteAuf("nicht live")
        klick("Wasser (200 ml)")
        feld("Menge in ml").performTextReplacement("250")
        feld("Uhrzeit HH:MM").performTextReplacement("00:00")
        klick("Speichern")
        warteAuf("Ändern geht nur mit Verbindung zur Zentrale")
        klick("Abbrechen")
        klick("Trink-Modus beenden")
        warteAuf("Das Gerät zeigt danach wieder die normale App.")
        klick("Beenden")
        warteAuf("Guten ")
    }

    @Test fun ohneZentraleStandAusVitacareNachtsGedimmtUndPinNurZumBeenden() {
        // The night window runs from one hour before now to one hour after, so the screen is
        // expected to dim.
        val jetzt = LocalTime.now(ZoneId.of("Europe/Berlin"))
        konto.getJSONObject("hydrationSettings")
            .put("voice", JSONObject().put("nightStart", "${jetzt.minusHours(1)}").put("nightEnd", "${jetzt.plusHours(1)}"))
        konto.getJSONArray("hydrationEntries").put(
            JSONObject().put("id", "h3").put("kind", "DRINK").put("beverageName", "Tee").put("ml", 150).put("occurredAt", "${Instant.now()}"),
        )
        seite(pin = "4711")
        // The hub is stopped before starting, so the fullscreen shows the data loaded from
        // Vitacare.
        hub.stop()
        starten()
        warteAuf("nicht live · Stand")
        warteAuf("Tee – 150 ml")
        ui.waitForIdle()
        // During night hours the activity window's brightness is set to 0.05.
        szenario.onActivity { assertEquals(0.05f, it.window.attributes.screenBrightness) }
        // Without a Zentrale the PIN cannot be checked; the dialog says so and still allows ending
        // the mode.
        pin("4711")
        warteAuf("Zentrale nicht verfügbar")
        klick("Trink-Modus beenden")
        klick("Beenden")
        warteAuf("Guten ")
        // Leaving the mode gives brightness control back to the system.
        szenario.onActivity { assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, it.window.attributes.screenBrightness) }
    }
}
