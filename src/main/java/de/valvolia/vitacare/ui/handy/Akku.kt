/*
 * Battery report settings: switch, interval, low-battery rule and a forced send. Everything is
 * stored through AkkuMeldung.setze, which also plans or cancels the worker. The page re-reads the
 * stored values after each change through the local counter runde.
 */
package de.valvolia.vitacare.ui.handy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.daten.AkkuMeldung
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.daten.SENDETAKTE
import de.valvolia.vitacare.daten.taktText
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.komponenten.Abschnitt
import de.valvolia.vitacare.ui.komponenten.Hinweis
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Kopf
import de.valvolia.vitacare.ui.komponenten.MenueZeile
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.komponenten.Ton
import de.valvolia.vitacare.ui.komponenten.TonKnopf
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AkkuSeite(rahmen: AppRahmen, zurueck: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumping this counter changes the key of every remember below, so all six values are read
    // again from AkkuMeldung. Without the bump after each setze call, the switch and chips would
    // keep showing the old stored state, because none of them hold local state.
    var runde by remember { mutableIntStateOf(0) }
    // True while the forced send runs. TonKnopf takes it as aktiv, which disables the button and
    // shows a spinner, so a second send cannot start while the first is still running.
    var sendet by remember { mutableStateOf(false) }
    // Each read runs during composition, once per change of either key, so these getters run on
    // the main thread.
    val an = remember(rahmen.auffrischen, runde) { AkkuMeldung.an(context) }
    val takt = remember(rahmen.auffrischen, runde) { AkkuMeldung.takt(context) }
    val niedrig = remember(rahmen.auffrischen, runde) { AkkuMeldung.beiNiedrig(context) }
    val zuletzt = remember(rahmen.auffrischen, runde) { AkkuMeldung.zuletzt(context) }
    val fehler = remember(rahmen.auffrischen, runde) { AkkuMeldung.fehler(context) }
    val akku = remember(rahmen.auffrischen, runde) { AkkuMeldung.akku(context) }

    Column {
        Kopf("Akku", "Akkustand des Handys an Vitacare", zurueck)
        Seite {
            Karte {
                MenueZeile(
                    Symbole.sensor, "Akkustand melden",
                    "Jetzt ${akku.prozent} %" + (if (akku.laedt) ", lädt" else ""),
                    { Switch(an, { AkkuMeldung.setze(context, an = it); runde++ }) },
                )
                // zuletzt is a pair: first is the send time in epoch milliseconds, second is the
                // battery percentage sent then. Null gives the fallback text.
                Text(
                    zuletzt?.let { "Zuletzt gesendet: ${Format.relativ(Instant.ofEpochMilli(it.first))} (${it.second} %)" }
                        ?: "Noch nichts gesendet",
                )
            }
            fehler?.let { Hinweis(it, Symbole.warnung, Ton.FEHLER) }
            Abschnitt("Takt", Symbole.uhr)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each entry of SENDETAKTE is a minute count. A chip is selected when it equals
                // the stored takt, and a tap passes only takt to setze.
                SENDETAKTE.forEach { minuten ->
                    FilterChip(takt == minuten, { AkkuMeldung.setze(context, takt = minuten); runde++ }, { Text(taktText(minuten)) })
                }
            }
            Abschnitt("Unter 20 % Akku", Symbole.warnung)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The rule is stored as the string "SELTENER" or "PAUSIEREN". A stored value
                // matching neither string leaves both chips unselected.
                listOf("SELTENER" to "Seltener senden", "PAUSIEREN" to "Pausieren").forEach { (regel, text) ->
                    FilterChip(niedrig == regel, { AkkuMeldung.setze(context, beiNiedrig = regel); runde++ }, { Text(text) })
                }
            }
            TonKnopf("Jetzt senden", Symbole.aktualisieren, sendet) {
                sendet = true
                scope.launch {
                    // akkuLauf runs on the IO dispatcher. runCatching swallows any exception, so
                    // the lines below still run and the button is always re-enabled; no failure is
                    // shown from here.
                    withContext(Dispatchers.IO) { runCatching { akkuLauf(context) } }
                    // Back on the composition's scope, sendet is cleared and runde is bumped, so
                    // zuletzt, fehler and akku show the state after the send.
                    sendet = false
                    runde++
                }
            }
        }
    }
}
