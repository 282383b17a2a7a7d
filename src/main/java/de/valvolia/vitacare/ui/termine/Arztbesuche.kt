/*
 * Shows the upcoming doctor visits and lets the user open a note dialog or hand a visit to the
 * calendar app. Visits come from MedDaten through rememberLadung, and the screen branches on the
 * loading, error and loaded states. Loaded visits are narrowed to today or later and sorted by
 * date. Two state values link the list to ArztbesuchDialog: the note text to edit and whether the
 * dialog is open. Every tap writes the note text first and only then opens the dialog.
 */
package de.valvolia.vitacare.ui.termine

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EventBusy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.daten.Arztbesuch
import de.valvolia.vitacare.daten.MedDaten
import de.valvolia.vitacare.daten.TerminJson
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.komponenten.Chip
import de.valvolia.vitacare.ui.komponenten.EmptyState
import de.valvolia.vitacare.ui.komponenten.GroßerLadekreis
import de.valvolia.vitacare.ui.komponenten.Item
import de.valvolia.vitacare.ui.komponenten.Kopf
import de.valvolia.vitacare.ui.komponenten.Ladung
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.Wrap
import de.valvolia.vitacare.ui.komponenten.rememberLadung
import java.time.LocalDate
import java.time.ZoneId

/**
 * Fixed choice list passed unchanged to the dialog.
 */
private val FACHRICHTUNGEN = listOf(
    "Allgemeinmedizin",
    "Kardiologie",
    "Pneumologie",
    "Innere Medizin",
    "Zahnmedizin",
    "Orthopädie",
)

// Oeffnet die Kalender-App mit einem vorausgefuellten Termin; false, wenn
// keine App das Einfuegen annimmt.
fun inKalender(context: Context, b: Arztbesuch): Boolean {
    // The begin and end times come from the device's default time zone, so the same visit can map
    // to different instants on devices set to other zones.
    val eintrag = TerminJson.kalender(b, ZoneId.systemDefault())
    // ACTION_INSERT on the events URI opens the calendar app's prefilled editor; this code writes
    // nothing to the calendar itself.
    val intent = Intent(Intent.ACTION_INSERT)
        .setData(CalendarContract.Events.CONTENT_URI)
        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eintrag.beginn)
        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eintrag.ende)
        .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, eintrag.ganztaegig)
        .putExtra(CalendarContract.Events.TITLE, eintrag.titel)
        .putExtra(CalendarContract.Events.DESCRIPTION, eintrag.beschreibung)
    // True only means an activity was started, not that the user saved the event.
    return try {
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        // startActivity throws ActivityNotFoundException when no app handles the intent; this is
        // reported as false instead of crashing.
        false
    }
}

@Composable
fun ArztbesucheSeite(rahmen: AppRahmen, zurueck: () -> Unit) {
    val context = LocalContext.current
    val ladung = rememberLadung(rahmen.auffrischen) {
        MedDaten.arztbesuche(context)
    }

    // rememberSaveable keeps the note text when the activity is recreated, but bearbeiten uses
    // plain remember and resets to false then, so the dialog closes.
    var befundbearbeitung by rememberSaveable { mutableStateOf<String?>(null) }
    var bearbeiten by remember { mutableStateOf(false) }
    // Read again on every recomposition and used as a key below, so the filter reruns once the
    // date changes.
    val heute = LocalDate.now()

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Kopf("Arztbesuche", "Termine und Befundnotizen", zurueck)

        Seite(abstand = 12.dp) {
            when (ladung) {
                is Ladung.Laedt -> GroßerLadekreis()
                is Ladung.Fehler -> EmptyState(Icons.Outlined.EventBusy, "Termine nicht geladen.")
                is Ladung.Geladen -> {
                    // Example: visits dated yesterday, today and next week keep only today and
                    // next week, because isBefore is false for an equal date.
                    val anstehendeTermine = remember(ladung.inhalt, heute) {
                        ladung.inhalt
                            .filter { !it.datum.isBefore(heute) }
                            .sortedBy { it.datum }
                    }

                    if (anstehendeTermine.isEmpty()) {
                        // With nothing upcoming, this entry opens the dialog with an empty note.
                        Item(titel = "Keinen Termin geplant", meta = "Termin hinzufügen", onClick = {
                            befundbearbeitung = ""
                            bearbeiten = true
                        }, inhalt = {})
                    } else {
                        anstehendeTermine.forEach { besuch ->
                            Item(
                                titel = besuch.arzt.ifEmpty { "Ärztlicher Besuch" },
                                meta = besuch.datum.toString(),
                                inKalender = { inKalender(context, besuch) },
                                onClick = {
                                    befundbearbeitung = besuch.befund
                                    bearbeiten = true
                                },
                                inhalt = { Wrap { Chip(besuch.fachrichtung) } },
                            )
                        }
                    }
                }
            }

            // Placed outside the when, so the dialog stays open whatever the loading state is.
            // Dismissing only closes it and leaves befundbearbeitung unchanged.
            if (bearbeiten) {
                ArztbesuchDialog(
                    befund = befundbearbeitung,
                    fachrichtungen = FACHRICHTUNGEN,
                    onDismiss = { bearbeiten = false },
                )
            }
        }
    }
}
