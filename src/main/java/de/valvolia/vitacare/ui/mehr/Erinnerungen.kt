/*
 * Medication reminders: the switch (asking for POST_NOTIFICATIONS first), the status text from
 * Einnahmen and a manual refresh. The refresh blocks, so it runs on the IO dispatcher.
 */
package de.valvolia.vitacare.ui.mehr

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import de.valvolia.vitacare.Einnahmen
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.komponenten.Hinweis
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Kopf
import de.valvolia.vitacare.ui.komponenten.MenueZeile
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.komponenten.Ton
import de.valvolia.vitacare.ui.komponenten.TonKnopf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ErinnerungenSeite(rahmen: AppRahmen, zurueck: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Jede Änderung liest Schalter und Stand neu.
    var runde by remember { mutableIntStateOf(0) }
    var laeuft by remember { mutableStateOf(false) }
    var fehler by remember { mutableStateOf<String?>(null) }
    val an = remember(rahmen.auffrischen, runde) { Einnahmen.an(context) }
    val stand = remember(rahmen.auffrischen, runde) { Einnahmen.standText(context) }

    fun aktualisiere(schritt: suspend (Context) -> Result<Unit>) {
        laeuft = true
        fehler = null
        scope.launch {
            fehler = withContext(Dispatchers.IO) { schritt(context) }.exceptionOrNull()
                ?.let { it.message ?: "Aktualisieren fehlgeschlagen." }
            laeuft = false
            runde++
        }
    }

    // Ohne Erlaubnis für Mitteilungen bleibt es aus.
    val erlaubnis = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) {
            Einnahmen.schalte(context, true)
            runde++
            aktualisiere(::erinnerungenEinschalten)
        }
    }

    Column {
        Kopf("Erinnerungen", "Medikamente zur Einnahmezeit", zurueck)
        Seite {
            Karte {
                MenueZeile(
                    symbol = Symbole.uhr, titel = "Erinnerungen", text = stand,
                    trailing = {
                        Switch(an, { neu ->
                            if (neu) erlaubnis.launch(Manifest.permission.POST_NOTIFICATIONS)
                            else {
                                Einnahmen.schalte(context, false)
                                runde++
                            }
                        })
                    },
                )
            }
            fehler?.let { Hinweis(it, Symbole.warnung, Ton.FEHLER) }
            if (an) TonKnopf("Jetzt aktualisieren", Symbole.aktualisieren, laeuft) { aktualisiere(::erinnerungenAktualisieren) }
        }
    }
}
