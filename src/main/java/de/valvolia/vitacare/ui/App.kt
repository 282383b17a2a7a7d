/*
 * Shows either the login area or the main app, depending on whether Speicher holds a key for this
 * context, and otherwise wires navigation, the bottom tab bar and the logout flow. VitacareApp
 * owns the login state and a remembered Navigator, and bundles both with the caller's callbacks
 * into an AppRahmen. Inhalt reads Navigator.aktuell and Navigator.reiter on each recomposition to
 * pick the page. UntereLeiste and the back handler change that navigator state, and Compose then
 * redraws the matching page.
 */
package de.valvolia.vitacare.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import de.valvolia.vitacare.Speicher
import de.valvolia.vitacare.daten.Sitzung
import de.valvolia.vitacare.ui.abgleich.AbgleichSeite
import de.valvolia.vitacare.ui.abgleich.GeraetAuswahlSeite
import de.valvolia.vitacare.ui.abgleich.GeraetDetailSeite
import de.valvolia.vitacare.ui.abgleich.TaktSeite
import de.valvolia.vitacare.ui.anmeldung.AnmeldungsBereich
import de.valvolia.vitacare.ui.blutwerte.BlutwertSeite
import de.valvolia.vitacare.ui.blutwerte.BlutwerteSeite
import de.valvolia.vitacare.ui.handy.AkkuSeite
import de.valvolia.vitacare.ui.handy.HealthConnectSeite
import de.valvolia.vitacare.ui.handy.StandortSeite
import de.valvolia.vitacare.ui.medikamente.MedikamenteSeite
import de.valvolia.vitacare.ui.mehr.EinstellungenSeite
import de.valvolia.vitacare.ui.mehr.ErinnerungenSeite
import de.valvolia.vitacare.ui.mehr.MehrSeite
import de.valvolia.vitacare.ui.mehr.ProfilSeite
import de.valvolia.vitacare.ui.termine.ArztbesuchSeite
import de.valvolia.vitacare.ui.termine.ArztbesucheSeite
import de.valvolia.vitacare.ui.theme.Farbschema
import de.valvolia.vitacare.ui.trink.TrinkModusSeite
import de.valvolia.vitacare.ui.uebersicht.UebersichtSeite
import de.valvolia.vitacare.ui.vitalwerte.SauerstoffSeite
import de.valvolia.vitacare.ui.vitalwerte.VitalDetailSeite
import de.valvolia.vitacare.ui.vitalwerte.VitalwerteSeite
import de.valvolia.vitacare.ui.vitalwerte.WertErfassenSeite
import kotlinx.coroutines.launch

/** Einstiegspunkt der Oberfläche: Anmeldebereich bzw. App mit Reitern. */
@Composable
fun VitacareApp(
    auffrischen: Int,
    oeffnen: Pair<Reiter, Long>?,
    farbschema: Farbschema,
    setzeFarbschema: (Farbschema) -> Unit,
    /** Startet den Trink-Modus. */
    starteTrinkModus: () -> Unit,
) {
    val context = LocalContext.current
    // The initial value is read once per composition; afterwards only the effect below and the
    // callbacks change it.
    var angemeldet by remember { mutableStateOf(Speicher.schluessel(context) != null) }
    // Beim Auffrischen wird der Anmeldestatus neu gelesen.
    LaunchedEffect(auffrischen) { angemeldet = Speicher.schluessel(context) != null }
    var widerrufFehlt by remember { mutableStateOf(false) }
    // Hinweis, falls der Widerruf im Dienst nicht gelang.
    if (widerrufFehlt) {
        // Carries only a single confirm button, because the logout already happened and there is
        // nothing left to cancel.
        AlertDialog(
            onDismissRequest = { widerrufFehlt = false },
            confirmButton = { TextButton(onClick = { widerrufFehlt = false }) { Text("Verstanden") } },
            title = { Text("Abgemeldet") },
            text = {
                Text("Die Zugangsdaten wurden auf diesem Gerät gelöscht, konnten aber nicht " +
                    "vom Dienst widerrufen werden (keine Verbindung). Bei Verlust des Geräts " +
                    "den Zugang beim Betreiber sperren.")
            },
        )
    }
    // Returning early means the navigator, dialogs and scope below are never created while logged
    // out, so nothing of the main app runs before login.
    if (!angemeldet) {
        AnmeldungsBereich { angemeldet = true }
        return
    }

    // One Navigator lives as long as this composition; going through logout and login again
    // creates a fresh one, starting from its default state.
    val navigator = remember { Navigator() }
    // Ein von außen angeforderter Reiter wird geöffnet.
    LaunchedEffect(oeffnen) { oeffnen?.let { navigator.oeffne(it.first) } }
    // Only enabled while the navigator has somewhere to return to; otherwise the system back
    // action takes its default course, such as leaving the activity.
    BackHandler(enabled = navigator.kannZurueck) { navigator.zurueck() }

    // Tied to this composable, so a running logout coroutine is cancelled if the app part leaves
    // the composition.
    val scope = rememberCoroutineScope()
    var abmeldeDialog by remember { mutableStateOf(false) }

    // The abmelden callback only opens the confirmation dialog, so pages never log out directly.
    val rahmen = AppRahmen(
        nav = navigator,
        auffrischen = auffrischen,
        abmelden = { abmeldeDialog = true },
        farbschema = farbschema,
        setzeFarbschema = setzeFarbschema,
        starteTrinkModus = starteTrinkModus,
    )

    // The bottom bar appears only on the Start destination; every subpage fills the screen and
    // relies on the back action or its own zurueck callback.
    Scaffold(
        bottomBar = { if (navigator.aktuell == Ziel.Start) UntereLeiste(navigator) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innen ->
        Box(Modifier.fillMaxSize().padding(innen)) {
            // Padding from the Scaffold keeps the content clear of the bottom bar when it is
            // shown.
            Inhalt(rahmen)
        }
    }

    // Abmeldung erst nach Rückfrage.
    if (abmeldeDialog) {
        // The dialog flag is cleared before the coroutine starts, so a second tap cannot launch a
        // second logout.
        AlertDialog(
            onDismissRequest = { abmeldeDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    abmeldeDialog = false
                    // Sitzung.abmelden meldet, ob der Widerruf im Dienst gelang.
                    scope.launch {
                        // Sitzung.abmelden returning false is stored inverted as widerrufFehlt.
                        // The local key is cleared either way, and setting angemeldet to false
                        // sends the next recomposition back to the login area.
                        widerrufFehlt = !Sitzung.abmelden(context)
                        angemeldet = false
                    }
                }) { Text("Abmelden") }
            },
            dismissButton = { TextButton(onClick = { abmeldeDialog = false }) { Text("Abbrechen") } },
            title = { Text("Abmelden?") },
            text = {
                Text("Der Zugang wird auf diesem Gerät widerrufen und die Zugangsdaten gelöscht. " +
                    "Auch die gespeicherten Messwerte verschwinden von hier; im Dienst bleiben sie erhalten.")
            },
        )
    }

}

/** Untere Reiterleiste. */
@Composable
private fun UntereLeiste(navigator: Navigator) {
    // Tabs appear in the declaration order of Reiter.entries, so reordering that enum reorders the
    // bar.
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
        // A tab counts as selected when it equals navigator.reiter; the tap goes through waehle,
        // which decides how the navigator state changes.
        Reiter.entries.forEach { reiter ->
            NavigationBarItem(
                selected = navigator.reiter == reiter,
                onClick = { navigator.waehle(reiter) },
                icon = { Icon(reiter.symbol, contentDescription = null) },
                label = { Text(reiter.titel, maxLines = 1) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.primary,
                    selectedTextColor = MaterialTheme.colorScheme.primary,
                    indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                ),
            )
        }
    }
}

/** Die Seite zum aktuellen Ziel. */
@Composable
private fun Inhalt(rahmen: AppRahmen) {
    // A single back lambda is handed to every subpage, so all of them return through the same
    // navigator and its history.
    val zurueck: () -> Unit = { rahmen.nav.zurueck() }
    // Branching on the current destination means any change to aktuell swaps the whole page.
    when (val ziel = rahmen.nav.aktuell) {
        // On Start the visible page depends on the chosen tab, so switching tabs keeps the
        // destination as Start and only changes reiter.
        Ziel.Start -> when (rahmen.nav.reiter) {
            Reiter.UEBERSICHT -> UebersichtSeite(rahmen)
            Reiter.VITALWERTE -> VitalwerteSeite(rahmen)
            Reiter.MEDIKAMENTE -> MedikamenteSeite(rahmen)
            Reiter.ABGLEICH -> AbgleichSeite(rahmen)
            Reiter.MEHR -> MehrSeite(rahmen)
        }
        // Fixed destinations carry no data and only get the frame and the back callback.
        Ziel.Profil -> ProfilSeite(rahmen, zurueck)
        Ziel.Einstellungen -> EinstellungenSeite(rahmen, zurueck)
        Ziel.Erinnerungen -> ErinnerungenSeite(rahmen, zurueck)
        Ziel.Takt -> TaktSeite(rahmen, zurueck)
        // Selection and detail are separate destinations, so returning from the detail goes
        // through the navigator's history.
        Ziel.GeraetAuswahl -> GeraetAuswahlSeite(rahmen, zurueck)
        Ziel.GeraetDetail -> GeraetDetailSeite(rahmen, zurueck)
        is Ziel.VitalDetail -> VitalDetailSeite(rahmen, ziel.typ, zurueck)
        is Ziel.WertErfassen -> WertErfassenSeite(rahmen, ziel.typ, zurueck)
        // Sauerstoff has its own page, separate from the VitalDetail destination with a typ
        // parameter.
        Ziel.Sauerstoff -> SauerstoffSeite(rahmen, zurueck)
        // Blutwerte is the list, while the Blutwert destination passes its code into the detail
        // page.
        Ziel.Blutwerte -> BlutwerteSeite(rahmen, zurueck)
        is Ziel.Blutwert -> BlutwertSeite(rahmen, ziel.code, zurueck)
        // The list destination has no data, while ArztbesuchBearbeiten hands its id to
        // ArztbesuchSeite.
        Ziel.Arztbesuche -> ArztbesucheSeite(rahmen, zurueck)
        is Ziel.ArztbesuchBearbeiten -> ArztbesuchSeite(rahmen, ziel.id, zurueck)
        // The phone-related pages (Standort, Akku, HealthConnect) are reached only through
        // destinations, never through a tab of their own.
        Ziel.Standort -> StandortSeite(rahmen, zurueck)
        Ziel.Akku -> AkkuSeite(rahmen, zurueck)
        Ziel.HealthConnect -> HealthConnectSeite(rahmen, zurueck)
        // This destination renders TrinkModusSeite inside the app frame, separately from the
        // starteTrinkModus callback passed in from outside.
        Ziel.TrinkModus -> TrinkModusSeite(rahmen, zurueck)
    }
}
