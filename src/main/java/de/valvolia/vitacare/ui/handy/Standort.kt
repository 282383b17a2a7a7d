/*
 * Location report settings: switch, interval and precise or approximate points, stored through
 * daten.Standort, which plans or cancels the worker. Switching on, or choosing precise points,
 * asks for the location permissions first; background access is granted only in the app's system
 * settings, so a hint with a button leads there while it is missing.
 */
package de.valvolia.vitacare.ui.handy

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.daten.SENDETAKTE
import de.valvolia.vitacare.daten.Standort
import de.valvolia.vitacare.daten.taktText
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.komponenten.Abschnitt
import de.valvolia.vitacare.ui.komponenten.Hinweis
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Kopf
import de.valvolia.vitacare.ui.komponenten.MenueZeile
import de.valvolia.vitacare.ui.komponenten.Nebenknopf
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.komponenten.Ton
import java.time.Instant

@Composable
fun StandortSeite(rahmen: AppRahmen, zurueck: () -> Unit) {
    val context = LocalContext.current
    var runde by remember { mutableIntStateOf(0) }
    // Checks the permission at the moment of the call. The remember blocks cache the result until
    // a key changes, while the launcher callback gets a fresh answer.
    fun darf(erlaubnis: String) = context.checkSelfPermission(erlaubnis) == PackageManager.PERMISSION_GRANTED
    val an = remember(rahmen.auffrischen, runde) { Standort.an(context) }
    val takt = remember(rahmen.auffrischen, runde) { Standort.takt(context) }
    val genau = remember(rahmen.auffrischen, runde) { Standort.genau(context) }
    val zuletzt = remember(rahmen.auffrischen, runde) { Standort.zuletzt(context) }
    val fehler = remember(rahmen.auffrischen, runde) { Standort.fehler(context) }
    // Because both flags are cached, a permission granted outside the app appears here only after
    // rahmen.auffrischen or runde changes.
    val fein = remember(rahmen.auffrischen, runde) { darf(Manifest.permission.ACCESS_FINE_LOCATION) }
    val hintergrund = remember(rahmen.auffrischen, runde) { darf(Manifest.permission.ACCESS_BACKGROUND_LOCATION) }

    // Eingeschaltet wird erst, wenn wenigstens der ungefähre Standort erlaubt ist.
    val erlaubnis = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The result map is ignored and only the coarse permission is checked again. As a result,
        // denying fine but granting coarse still switches reporting on.
        if (darf(Manifest.permission.ACCESS_COARSE_LOCATION)) Standort.setze(context, an = true)
        // Bumped even when the request was denied, so fein and hintergrund are read again either
        // way.
        runde++
    }
    // Both variants lead to the same callback, which turns reporting on. Precise points ask for
    // fine and coarse together, approximate points ask for coarse alone.
    fun frage(genauer: Boolean) = erlaubnis.launch(
        if (genauer) arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        else arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
    )

    Column {
        Kopf("Standort", "Position des Handys an Vitacare", zurueck)
        Seite {
            Karte {
                MenueZeile(
                    Symbole.sensor, "Standort melden",
                    if (an) "Alle ${taktText(takt)}, ${if (genau && fein) "genau" else "ungefähr"}" else "Aus",
                    {
                        Switch(an, {
                            // Switching on never stores anything directly; it waits for the
                            // permission callback. Switching off stores at once and bumps runde.
                            if (it) frage(genau)
                            else {
                                Standort.setze(context, an = false)
                                runde++
                            }
                        })
                    },
                )
                // Unlike the battery page, zuletzt here is only the epoch-millisecond time, with
                // no percentage.
                Text(zuletzt?.let { "Zuletzt gesendet: ${Format.relativ(Instant.ofEpochMilli(it))}" } ?: "Noch nichts gesendet")
            }
            fehler?.let { Hinweis(it, Symbole.warnung, Ton.FEHLER) }
            // The hint and button show only while reporting is on and background access is
            // missing. standortOeffneAppEinstellungen(context) is called here, and the function it
            // returns becomes the click handler.
            if (an && !hintergrund) {
                Hinweis("Im Hintergrund sendet die App nur, wenn der Standort in den App-Einstellungen „immer“ erlaubt ist.")
                Nebenknopf("App-Einstellungen", symbol = Symbole.extern, onClick = standortOeffneAppEinstellungen(context))
            }
            Abschnitt("Takt", Symbole.uhr)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SENDETAKTE.forEach { minuten ->
                    FilterChip(takt == minuten, { Standort.setze(context, takt = minuten); runde++ }, { Text(taktText(minuten)) })
                }
            }
            Abschnitt("Genauigkeit", Symbole.regler)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(true to "Genau", false to "Ungefähr (etwa 1 km)").forEach { (wahl, text) ->
                    FilterChip(genau == wahl, {
                        // The choice is stored and runde bumped first. The permission request
                        // starts only when precise is chosen while reporting is on and fine access
                        // is missing. If that request is denied, genau stays true but the subtitle
                        // shows "ungefähr".
                        Standort.setze(context, genau = wahl)
                        runde++
                        if (wahl && an && !fein) frage(true)
                    }, { Text(text) })
                }
            }
        }
    }
}
