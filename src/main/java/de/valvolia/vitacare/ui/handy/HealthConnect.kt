/*
 * Builds the Health Connect settings screen. It shows the connection status and the last import,
 * and offers connecting, importing, per-type switches, background reading and disconnecting.
 * Values from Gesundheitsdaten are cached with remember and keyed on rahmen.auffrischen and the
 * local counter zaehler, so any change this page makes bumps zaehler to force a re-read. Granted
 * permissions come back through a single permission launcher, freigabe, whose result replaces
 * erlaubt. The first grant of a data type's read permission triggers verbinde followed by an
 * import on the IO dispatcher.
 */
package de.valvolia.vitacare.ui.handy

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.daten.Gesundheitsdaten
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.komponenten.Abschnitt
import de.valvolia.vitacare.ui.komponenten.Etikett
import de.valvolia.vitacare.ui.komponenten.Hauptknopf
import de.valvolia.vitacare.ui.komponenten.Hinweis
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Kopf
import de.valvolia.vitacare.ui.komponenten.MenueZeile
import de.valvolia.vitacare.ui.komponenten.Nebenknopf
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.SymbolFeld
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.komponenten.Ton
import de.valvolia.vitacare.ui.theme.zusatz
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun HealthConnectSeite(rahmen: AppRahmen, zurueck: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True while an import coroutine runs, and passed as laedt to the import button.
    var laeuft by remember { mutableStateOf(false) }
    var zeigeDialog by remember { mutableStateOf(false) }
    // Only changes of this counter matter, never its value. Each increment changes the remember
    // and LaunchedEffect keys, so status, connection and import data are read again.
    val runde = remember { mutableIntStateOf(0) }
    var zaehler by runde
    // Holds granted permission strings. It starts empty, so until the effect below completes,
    // every type shows as not granted.
    var erlaubt by remember { mutableStateOf(emptySet<String>()) }

    // Neu lesen, wenn der Rahmen auffrischt oder diese Seite etwas geändert hat
    val status = remember(rahmen.auffrischen, zaehler) { Gesundheitsdaten.status(context) }
    val an = remember(rahmen.auffrischen, zaehler) { Gesundheitsdaten.an(context) }
    val stand = remember(rahmen.auffrischen, zaehler) { Gesundheitsdaten.stand(context) }
    val erfolg = remember(rahmen.auffrischen, zaehler) { Gesundheitsdaten.erfolg(context) }
    // Any exception from the permission query yields an empty set, so the page shows nothing as
    // granted instead of failing.
    LaunchedEffect(rahmen.auffrischen, zaehler) {
        erlaubt = runCatching { Gesundheitsdaten.erlaubt(context) }.getOrDefault(emptySet())
    }

    // Switches to Dispatchers.IO only for the import itself. Clearing laeuft and bumping zaehler
    // happen afterwards in the composition scope, so the status card reflects the new import.
    fun importieren() {
        laeuft = true
        scope.launch {
            withContext(Dispatchers.IO) { healthConnectImportieren(context) }
            laeuft = false
            zaehler++
        }
    }

    // The contract's result is the full set of granted permissions, which replaces erlaubt
    // directly. zaehler is bumped so the per-type rows and status re-read as well.
    val freigabe = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { neu ->
        erlaubt = neu
        zaehler++
        // Erste Freigabe eines Datentyps: verbinden und gleich importieren
        if (!an && Gesundheitsdaten.Typ.entries.any { neu.contains(Gesundheitsdaten.lesen(it)) }) {
            Gesundheitsdaten.verbinde(context)
            importieren()
        }
    }

    Column {
    Kopf("Health Connect", "Werte anderer Apps übernehmen", zurueck)
    Seite {
        Karte {
            // Order decides the text: a disconnected state wins even if an earlier import time
            // exists. erfolg is epoch milliseconds.
            val text = when {
                !an -> "Nicht verbunden"
                erfolg != null -> "Letzter Import: " + Format.relativ(Instant.ofEpochMilli(erfolg))
                else -> "Verbunden, noch kein Import"
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                SymbolFeld(Symbole.herz)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text("Health Connect", style = MaterialTheme.typography.titleSmall)
                    Text(
                        text, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                when {
                    // Badge priority is unavailable SDK, then a stored error while connected, then
                    // connected, then off.
                    status != HealthConnectClient.SDK_AVAILABLE ->
                        Etikett("Nicht verfügbar", Ton.WARNUNG)
                    an && stand?.fehler != null ->
                        Etikett("Fehler", Ton.FEHLER)
                    an -> Etikett("Verbunden", Ton.ERFOLG)
                    else -> Etikett("Aus")
                }
            }
            // Details of the last run appear only while connected. A stored error replaces the
            // counts.
            stand?.takeIf { an }?.let {
                if (it.fehler != null) {
                    Etikett(it.fehler, Ton.WARNUNG, Symbole.warnung)
                } else {
                    // For example, neu 3 and geloescht 1 give "Zuletzt: 3 neu, 1 gelöscht · " plus
                    // the relative time, and the deleted part is dropped when geloescht is 0.
                    Text(
                        "Zuletzt: ${it.neu} neu" +
                            (if (it.geloescht > 0) ", ${it.geloescht} gelöscht" else "") +
                            " · " + Format.relativ(Instant.ofEpochMilli(it.zeit)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            when {
                // Android ohne Health Connect
                status == HealthConnectClient.SDK_UNAVAILABLE ->
                    Text(
                        "Health Connect gibt es auf diesem Handy nicht.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                // Health Connect ist da, braucht aber ein Update
                status != HealthConnectClient.SDK_AVAILABLE -> {
                    // Reached for any status other than available or unavailable. It opens the
                    // Health Connect listing through a market URI, restricted to the Play Store
                    // package.
                    Nebenknopf("Health Connect aktualisieren", symbol = Symbole.extern) {
                        val uri = Uri.parse(
                            "market://details" +
                                "?id=com.google.android.apps.healthdata" +
                                "&url=healthconnect%3A%2F%2Fonboarding",
                        )
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, uri)
                                .setPackage("com.android.vending"),
                        )
                    }
                }
                // A connected user imports directly. Otherwise the button requests the permission
                // set from gewuenscht, and connecting happens in the launcher callback.
                an -> Hauptknopf(
                    "Jetzt importieren", symbol = Symbole.aktualisieren, laedt = laeuft,
                    onClick = ::importieren,
                )
                else -> Hauptknopf(
                    "Verbinden", symbol = Symbole.herz,
                    onClick = { freigabe.launch(Gesundheitsdaten.gewuenscht(context)) },
                )
            }
        }

        // Type switches, background reading and disconnect only make sense with a working SDK, so
        // they are hidden otherwise.
        if (status == HealthConnectClient.SDK_AVAILABLE) {
            Abschnitt("Datentypen", Symbole.regler)
            Karte(padding = PaddingValues(16.dp, 4.dp)) {
                Gesundheitsdaten.Typ.entries.forEachIndexed { i, typ ->
                    if (i > 0) HorizontalDivider(color = zusatz.kontur)
                    // Keyed only on zaehler, so a toggle on this page re-reads the stored setting.
                    val uebernommen = remember(zaehler) { Gesundheitsdaten.typAn(context, typ) }
                    val ok = Gesundheitsdaten.lesen(typ) in erlaubt
                    TypZeile(
                        symbol = if (typ == Gesundheitsdaten.Typ.GEWICHT) Symbole.waage else Symbole.druck,
                        titel = typ.titel,
                        text = when {
                            // A disabled type reports that first; only enabled types show whether
                            // the read permission is granted.
                            !uebernommen -> "Wird nicht übernommen"
                            ok -> "Freigegeben"
                            else -> "In Health Connect nicht freigegeben"
                        },
                        an = uebernommen,
                    ) {
                        // Stores the choice and refreshes. Switching a type on while connected but
                        // without its read permission asks for just that one permission; while
                        // disconnected, nothing is requested here.
                        Gesundheitsdaten.setzeTyp(context, typ, it)
                        zaehler++
                        // Beim Einschalten fehlende Freigabe gleich anfragen
                        if (it && !ok && an) freigabe.launch(setOf(Gesundheitsdaten.lesen(typ)))
                    }
                }
                // Puls und SpO₂ kommen nicht über Health Connect
                HorizontalDivider(color = zusatz.kontur)
                // Puls and SpO₂ rows are display-only: the switch is always checked and disabled,
                // and neither the switch nor the row reacts to taps.
                MenueZeile(
                    symbol = Symbole.puls, titel = "Puls",
                    text = "Kommt von Withings und vom Pulsoximeter",
                    trailing = { Switch(checked = true, onCheckedChange = null, enabled = false) },
                    onClick = null,
                )
                HorizontalDivider(color = zusatz.kontur)
                MenueZeile(
                    symbol = Symbole.lunge, titel = "SpO₂",
                    text = "Kommt vom Pulsoximeter",
                    trailing = { Switch(checked = true, onCheckedChange = null, enabled = false) },
                    onClick = null,
                )
            }
            Abschnitt("Im Hintergrund", Symbole.schild)
            Karte(padding = PaddingValues(16.dp, 4.dp)) {
                // Background reading counts as allowed only when this exact permission string is
                // in the granted set.
                val hg = Gesundheitsdaten.HINTERGRUND in erlaubt
                MenueZeile(
                    symbol = Symbole.uhr,
                    titel = "Im Hintergrund lesen",
                    text = if (hg) "Etwa stündlich, auch wenn die App zu ist"
                    else "Ohne liest die App nur, wenn sie offen ist – antippen",
                    trailing = {
                        if (hg) Etikett("Erlaubt", Ton.ERFOLG)
                        else Etikett("Fehlt", Ton.WARNUNG)
                    },
                    onClick = if (hg) {
                        // Once granted the row is not clickable. Otherwise a tap requests only the
                        // background permission, whose result cannot trigger the
                        // connect-and-import branch because it is no Typ read permission.
                        null
                    } else {
                        { freigabe.launch(setOf(Gesundheitsdaten.HINTERGRUND)) }
                    },
                )
                HorizontalDivider(color = zusatz.kontur)
                // Opens the permission screen outside the app; changes made there show up after
                // the next refresh of rahmen.auffrischen or zaehler.
                MenueZeile(
                    symbol = Symbole.einstellungen,
                    titel = "Rechte in Health Connect",
                    text = "Ansehen, ändern oder entziehen",
                    onClick = healthConnectOeffnen(context),
                )
            }
            Hinweis(
                "Beim Verbinden übernimmt Vitacare Gewicht und Blutdruck der letzten 30 " +
                    "Tage, danach nur Neues. Was du in Health Connect löschst, verschwindet " +
                    "auch in Vitacare. Werte der Withings-App überspringt Vitacare, solange " +
                    "Withings direkt verbunden ist – sonst stünden sie doppelt da.",
            )
            // Disconnecting is offered only while connected and always goes through the
            // confirmation dialog.
            if (an) {
                Nebenknopf(
                    "Verbindung trennen", symbol = Symbole.trennen,
                    farbe = MaterialTheme.colorScheme.error,
                    onClick = { zeigeDialog = true },
                )
            }
        }
    }
    }

    // Confirming hides the dialog before launching healthConnectTrennen. It bumps runde
    // (zaehler) so the page re-reads the connection state afterwards.
    if (zeigeDialog) {
        AlertDialog(
            onDismissRequest = { zeigeDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    zeigeDialog = false
                    scope.launch { healthConnectTrennen(context, runde) }
                }) { Text("Trennen") }
            },
            dismissButton = {
                TextButton(onClick = { zeigeDialog = false }) { Text("Abbrechen") }
            },
            title = { Text("Health Connect trennen?") },
            text = {
                Text(
                    "Importierte Werte bleiben in Vitacare. Nur die Verbindung endet, " +
                        "und im Hintergrund wird nicht mehr gelesen.",
                )
            },
        )
    }
}

/**
 * Draws one data-type row: icon, title, status text and a switch. The switch is fully controlled
 * by an, and umschalten receives the requested new state; the row changes only after the caller
 * updates an.
 */
@Composable
private fun TypZeile(
    symbol: ImageVector,
    titel: String,
    text: String,
    an: Boolean,
    umschalten: (Boolean) -> Unit,
) {
    Row(
        Modifier.padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolFeld(symbol)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(titel, style = MaterialTheme.typography.titleSmall)
            Text(
                text, style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Switch(checked = an, onCheckedChange = umschalten)
    }
}

/**
 * Öffnet die Rechte dieser App in Health Connect, sonst die
 * Health-Connect-Einstellungen. Fehler beim Öffnen bleiben still.
 */
internal fun oeffneHealthConnect(context: Context) {
    // The package-name extra points the permission screen at this app rather than a general list.
    val seite = Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS")
        .putExtra(Intent.EXTRA_PACKAGE_NAME, context.packageName)
    // runCatching catches any failure to start the first screen, such as no activity handling the
    // action, before trying the general settings action.
    runCatching { context.startActivity(seite) }.onFailure {
        runCatching {
            context.startActivity(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS))
        }
    }
}
