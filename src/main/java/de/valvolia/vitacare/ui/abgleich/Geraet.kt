/*
 * Pairing and detail pages of the oximeter. Pairing asks for BLUETOOTH_CONNECT, then lets Android's
 * companion-device window pick a device whose name fits ViatomProtokoll.NAMENSMUSTER. Once the
 * association exists the device is stored, presence is observed, alarm and hourly worker are set
 * and a first sync starts. The detail page shows the device, its sync log and removes it again.
 */
package de.valvolia.vitacare.ui.abgleich

import android.Manifest
import android.app.Activity
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.IntentSender
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.AbgleichDienst
import de.valvolia.vitacare.Anwesenheit
import de.valvolia.vitacare.Planung
import de.valvolia.vitacare.Protokoll
import de.valvolia.vitacare.Speicher
import de.valvolia.vitacare.ViatomProtokoll
import de.valvolia.vitacare.VitacareApi
import de.valvolia.vitacare.Wecker
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.komponenten.Gruppentitel
import de.valvolia.vitacare.ui.komponenten.Hauptknopf
import de.valvolia.vitacare.ui.komponenten.Hinweis
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Kopf
import de.valvolia.vitacare.ui.komponenten.Leer
import de.valvolia.vitacare.ui.komponenten.MenueZeile
import de.valvolia.vitacare.ui.komponenten.Nebenknopf
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.komponenten.Ton
import de.valvolia.vitacare.ui.theme.zusatz
import java.time.Instant
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun GeraetAuswahlSeite(rahmen: AppRahmen, zurueck: () -> Unit) {
    val context = LocalContext.current
    var sucht by remember { mutableStateOf(false) }
    var fehler by remember { mutableStateOf<String?>(null) }
    // Android's system window; closed without choice, the search ends.
    val fenster = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        if (it.resultCode != Activity.RESULT_OK) sucht = false
    }
    val rueckruf = remember {
        object : CompanionDeviceManager.Callback() {
            override fun onAssociationPending(auswahl: IntentSender) {
                fenster.launch(IntentSenderRequest.Builder(auswahl).build())
            }

            override fun onAssociationCreated(kopplung: AssociationInfo) {
                // Bluetooth verlangt die Adresse in Großbuchstaben.
                val geraet = Speicher.Geraet(
                    ViatomProtokoll.modell(kopplung.displayName?.toString()),
                    kopplung.deviceMacAddress.toString().uppercase(),
                    kopplung.id,
                )
                Speicher.merkeGeraet(context, geraet)
                Anwesenheit.beobachte(context, geraet)
                Wecker.stelle(context)
                Planung.planeRegelmaessig(context)
                AbgleichDienst.starte(context, Protokoll.GEKOPPELT)
                sucht = false
                zurueck()
            }

            override fun onFailure(meldung: CharSequence?) {
                fehler = meldung?.toString() ?: "Kopplung gescheitert"
                sucht = false
            }
        }
    }
    // Auch ohne Erlaubnis weiter: der Abgleich-Reiter fragt dann erneut.
    val erlaubnis = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        val anfrage = AssociationRequest.Builder()
            .addDeviceFilter(
                BluetoothLeDeviceFilter.Builder()
                    .setNamePattern(Pattern.compile(ViatomProtokoll.NAMENSMUSTER)).build(),
            )
            .build()
        context.getSystemService(CompanionDeviceManager::class.java)
            .associate(anfrage, context.mainExecutor, rueckruf)
    }

    Column {
        Kopf("Pulsoximeter koppeln", "Über Bluetooth", zurueck)
        Seite {
            Karte(inhalt = columnKopplungHinweis)
            fehler?.let { Hinweis(it, Symbole.warnung, Ton.FEHLER) }
            Hauptknopf("Weiter", Symbole.weiter, laedt = sucht) {
                sucht = true
                fehler = null
                erlaubnis.launch(Manifest.permission.BLUETOOTH_CONNECT)
            }
            TextButton(zurueck, Modifier.fillMaxWidth(), content = rowAbbrechenKopplung)
        }
    }
}

@Composable
fun GeraetDetailSeite(rahmen: AppRahmen, zurueck: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var frage by remember { mutableStateOf(false) }
    val geraet = remember(rahmen.auffrischen) { Speicher.geraet(context) }
    val seriennummer = remember(rahmen.auffrischen) { Speicher.seriennummer(context) }
    val akku = remember(rahmen.auffrischen) { Speicher.stand(context)?.akku }
    val eintraege = remember(rahmen.auffrischen) { Protokoll.letzte(context, 50) }

    Column {
        Kopf(geraet?.name ?: "Pulsoximeter", "Gekoppeltes Gerät", zurueck)
        Seite {
            Karte(padding = PaddingValues(16.dp, 4.dp)) {
                MenueZeile(Symbole.sensor, "Adresse", geraet?.adresse ?: Format.FEHLT)
                HorizontalDivider(color = zusatz.kontur)
                MenueZeile(Symbole.info, "Seriennummer", seriennummer ?: "Nach dem ersten Abgleich")
                HorizontalDivider(color = zusatz.kontur)
                MenueZeile(Symbole.puls, "Akku", akku?.let { "$it %" } ?: Format.FEHLT)
            }
            Gruppentitel("Protokoll", eintraege.size.toString())
            Karte {
                if (eintraege.isEmpty()) Leer("Noch keine Einträge", Symbole.uhr)
                eintraege.forEachIndexed { i, e ->
                    if (i > 0) HorizontalDivider(color = zusatz.kontur)
                    val lauf = e.optString("kind") == "RUN"
                    Text(
                        if (lauf) Protokoll.text(e.optString("outcome")) else Protokoll.ausstiegText(e.optString("outcome")),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        listOfNotNull(
                            Format.datumZeit(Instant.parse(e.getString("occurredAt"))),
                            Protokoll.anlassText(e.optString("trigger")).ifEmpty { null },
                            e.optString("detail").ifEmpty { null },
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            if (geraet != null) {
                Nebenknopf(
                    "Gerät entfernen", Modifier.fillMaxWidth(), Symbole.papierkorb,
                    farbe = MaterialTheme.colorScheme.error,
                ) { frage = true }
            }
        }
    }

    if (frage && geraet != null) {
        AlertDialog(
            onDismissRequest = { frage = false },
            confirmButton = {
                TextButton(onClick = {
                    frage = false
                    scope.launch {
                        Anwesenheit.vergiss(context, geraet)
                        // Die Freigabe am Server ist nur ein Versuch.
                        withContext(Dispatchers.IO) {
                            seriennummer?.let { runCatching { VitacareApi.gibFrei(context, it) } }
                        }
                        Speicher.vergissGeraet(context)
                        Planung.beende(context)
                        zurueck()
                    }
                }, content = rowEntfernen)
            },
            dismissButton = { TextButton(onClick = { frage = false }, content = rowAbbrechen) },
            title = textGeraetEntfernenTitel,
            text = {
                Text("Die Kopplung wird gelöst und der Abgleich endet. Übertragene Messungen bleiben in Vitacare.")
            },
        )
    }
}
