/*
 * Composable screen that shows whether an access to the hub is stored, fetches it through
 * TrinkModell when none exists or when asked, and lets the user start drink mode through the
 * AppRahmen. The stored access and the room PIN flag are read from Speicher inside remember blocks
 * keyed on the counter geaendert and on rahmen.auffrischen. Every fetch ends by incrementing
 * geaendert, so both values are read again. laden and fehler drive the label, the error text and
 * whether the refetch button is enabled.
 */
package de.valvolia.vitacare.ui.trink

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import de.valvolia.vitacare.Speicher
import de.valvolia.vitacare.trink.TrinkModell
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.komponenten.Etikett
import de.valvolia.vitacare.ui.komponenten.Hauptknopf
import de.valvolia.vitacare.ui.komponenten.Hinweis
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Kopf
import de.valvolia.vitacare.ui.komponenten.Nebenknopf
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.komponenten.Ton
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Seite zum Starten des Trink-Modus: zeigt den gespeicherten Zugang zur Zentrale,
 * holt ihn bei Bedarf aus Vitacare und startet den Trink-Modus über den [AppRahmen].
 */
@Composable
fun TrinkModusSeite(rahmen: AppRahmen, zurueck: () -> Unit) {
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only changes to this counter matter, not its value: each increment invalidates the
    // remembered reads of zugang and pinGesetzt.
    var geaendert by remember { mutableIntStateOf(0) }
    var laden by remember { mutableStateOf(false) }
    var fehler by remember { mutableStateOf<String?>(null) }
    // gespeicherten Zugang neu lesen, wenn er geholt wurde oder der Rahmen auffrischt
    val zugang = remember(geaendert, rahmen.auffrischen) { Speicher.trinkZugang(context) }
    // ob für diese Zentrale ein Zimmer-PIN gesetzt ist – aus den gespeicherten Einstellungen
    val pinGesetzt = remember(geaendert, rahmen.auffrischen) {
        // Yields null when no settings are stored or the JSON cannot be parsed. org.json's
        // optBoolean returns false for a missing key, so settings without roomPinSet count as "no
        // PIN set".
        Speicher.trinkEinstellungen(context)?.let {
            runCatching { JSONObject(it).optBoolean("roomPinSet") }.getOrNull()
        }
    }

    /** Zugang aus Vitacare anfragen und danach neu lesen. */
    fun holen() {
        // laden is set before the coroutine starts, so the button is disabled at once and a second
        // fetch cannot begin while one is running.
        laden = true
        fehler = null
        // The coroutine lives in the composition's scope, so leaving the screen cancels a running
        // fetch.
        scope.launch {
            val ok = TrinkModell(context).holeZugang()
            laden = false
            if (!ok) {
                fehler =
                    "Keine Zentrale mit lokalem Zugang gefunden – oder keine Verbindung zu " +
                        "Vitacare. Die Zentrale meldet ihren Zugang mit dem Heartbeat " +
                        "(höchstens 5 Minuten nach dem Start)."
            }
            // This runs after success and after failure alike, so the screen always reads the
            // stored state again rather than relying on the result flag.
            geaendert++
        }
    }

    // kein Zugang gespeichert: einmal beim Öffnen holen
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once when the screen enters composition and checks the zugang
        // read at that moment. A later loss of the access does not trigger another automatic
        // fetch.
        if (zugang == null) holen()
    }

    Column {
        Kopf("Trink-Modus", zurueck = zurueck)
        Seite {
            Text(
                "Ein Tablet im Zimmer zeigt den Trinkstand wie die Anzeige der Zentrale – " +
                    "live über das WLAN, auch wenn das Internet ausfällt. Der Bildschirm bleibt an, " +
                    "nachts gedimmt.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            Karte {
                Text("Zentrale", style = MaterialTheme.typography.titleSmall)
                if (zugang == null) {
                    Etikett(
                        if (laden) "Wird geholt …" else "Kein Zugang",
                        if (laden) Ton.NEUTRAL else Ton.WARNUNG,
                    )
                } else {
                    Text(zugang.name, style = MaterialTheme.typography.bodyLarge)
                    // Only the first 8 and last 4 characters are shown: a 64-character fingerprint
                    // appears as 12 characters around an ellipsis.
                    Text(
                        "Fingerabdruck " + zugang.fingerabdruck.take(8) + "…" +
                            zugang.fingerabdruck.takeLast(4),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Etikett("Zugang gespeichert", Ton.ERFOLG, Symbole.OK)
                }
                // The message stays until the next holen() call clears it, even after the error
                // case has passed.
                fehler?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                Nebenknopf(
                    "Zugang neu aus Vitacare holen",
                    symbol = Symbole.abgleich,
                    istAktiv = !laden,
                    onClick = { holen() },
                )
            }
            // Comparing with false keeps the warning hidden when pinGesetzt is null, meaning
            // nothing is known about the PIN.
            if (pinGesetzt == false) {
                Hinweis(
                    "Für diese Zentrale ist kein Zimmer-PIN gesetzt. Ohne ihn lassen sich im " +
                        "Trink-Modus keine Einträge ändern oder nachtragen, und jeder kann ihn mit " +
                        "langem Drücken beenden. Gesetzt wird er im Portal unter Trinkprotokoll → Zentrale.",
                    symbol = Symbole.warnung,
                    ton = Ton.WARNUNG,
                )
            }
            Hinweis(
                "Im Trink-Modus öffnet lange Drücken auf den Bildschirm – nach dem Zimmer-PIN – Nachtrag, " +
                    "Korrektur und „Trink-Modus beenden“; ist die Zentrale nicht erreichbar, nur „Trink-Modus beenden“. " +
                    "Beim Start fragt Android, ob die App angeheftet werden soll; dann lässt sie sich nur mit der Geste von " +
                    "Android wieder lösen.",
            )
            Hauptknopf(
                "Trink-Modus starten",
                onClick = { rahmen.starteTrinkModus() },
                symbol = Symbole.tropfen,
                bereit = zugang != null,
            )
        }
    }
}
