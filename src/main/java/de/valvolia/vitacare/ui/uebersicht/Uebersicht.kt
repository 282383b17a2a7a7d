/*
 * Renders the home screen from one loaded snapshot that combines the medication overview with the
 * next doctor's visit. The snapshot reloads when either the frame's refresh counter or a local
 * counter changes. A single callback bumps the local counter and is handed to both the intake card
 * and the sync card, so recording an intake or finishing a transfer reloads the whole screen. Both
 * cards run their work on the IO dispatcher in the composition's coroutine scope and keep their
 * own busy flag to disable or animate their button. Navigation goes through the frame's nav
 * object, sometimes selecting a tab before pushing a destination.
 */
package de.valvolia.vitacare.ui.uebersicht

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.Abgleich
import de.valvolia.vitacare.Protokoll
import de.valvolia.vitacare.Speicher
import de.valvolia.vitacare.daten.Arztbesuch
import de.valvolia.vitacare.daten.Einnahme
import de.valvolia.vitacare.daten.EinnahmeStand
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.daten.Kanal
import de.valvolia.vitacare.daten.MedDaten
import de.valvolia.vitacare.daten.MedJson
import de.valvolia.vitacare.daten.Messart
import de.valvolia.vitacare.daten.Uebersicht
import de.valvolia.vitacare.daten.Vitalkarte
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.Reiter
import de.valvolia.vitacare.ui.Ziel
import de.valvolia.vitacare.ui.komponenten.Etikett
import de.valvolia.vitacare.ui.komponenten.Geladen
import de.valvolia.vitacare.ui.komponenten.Gruppentitel
import de.valvolia.vitacare.ui.komponenten.Hinweis
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Kopf
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.SymbolFeld
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.komponenten.Ton
import de.valvolia.vitacare.ui.komponenten.TonKnopf
import de.valvolia.vitacare.ui.komponenten.Verlaufslinie
import de.valvolia.vitacare.ui.komponenten.Verweis
import de.valvolia.vitacare.ui.komponenten.rememberLadung
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Startseite: Begrüßung, die anstehende Einnahme mit Eintragen, das Vitalraster, der nächste
 * Arztbesuch und der letzte Abgleich.
 */
@Composable
fun UebersichtSeite(rahmen: AppRahmen) {
  // Captured once per composition so the loader lambda and the remembered account lookup can use
  // it outside composable calls.
  val context = LocalContext.current
  // Steigt nach jedem Eintragen oder Abgleich und lädt die Übersicht neu.
  var auffrischen by remember { mutableIntStateOf(0) }

  // Lässt sich der nächste Arztbesuch nicht ermitteln, bleibt er einfach leer.
  val ladung = rememberLadung<UebersichtDaten>(rahmen.auffrischen, auffrischen) {
    // Only the visit lookup below is wrapped, so an exception from the overview itself is not
    // caught here and ends the load of the whole snapshot.
    val uebersicht = MedDaten.uebersicht(context)
    val besuch = runCatching {
      // Passes the full visit list together with today's date; which visit counts as the next one
      // is decided inside MedJson.naechsterBesuch.
      MedJson.naechsterBesuch(MedDaten.arztbesuche(context), LocalDate.now())
    }.getOrNull()
    UebersichtDaten(uebersicht, besuch)
  }

  // Die Begrüßung nutzt das erste Wort des Kontonamens.
  val (konto, _) =
      remember(rahmen.auffrischen) { Format.kontoTeile(Speicher.konto(context)) }
  // "Anna Maria" yields "Anna"; a name without a space is used whole, and a blank name falls back
  // to "willkommen".
  val vorname = konto.substringBefore(' ').ifBlank { "willkommen" }

  Column {
    Kopf(titel = "Übersicht", untertitel = "Resq1 Vitacare")

    Seite {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
          // The greeting follows the device hour: 5 to 10 gives morning, 11 to 17 day, and
          // everything else, including 0 to 4, evening.
          Text(
              text = "${gruss()}, $vorname",
              style = MaterialTheme.typography.headlineMedium,
          )
          // Instant.now() is evaluated on each recomposition, so the stamp reflects when the
          // header was last drawn rather than when the data was loaded.
          Text(
              text = "Stand: ${Format.relativ(Instant.now())}",
              style = MaterialTheme.typography.bodySmall,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
        // Beim erneuten Laden bleibt der alte Stand sichtbar, daneben ein kleiner Kreis.
        if (ladung.laedt && ladung.daten != null) {
          CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        }
      }

      Geladen(ladung) { d ->
        val neuladen = remember { { auffrischen += 1 } }
        NaechsteEinnahme(d.uebersicht.faellig, rahmen, neuladen)

        Gruppentitel("Aktuelle Vitalwerte")
        // Switches to the vital-values tab first and only then pushes the detail destination for
        // the tapped type.
        VitalRaster(d.uebersicht.vitalwerte) { art ->
          rahmen.nav.waehle(Reiter.VITALWERTE)
          rahmen.nav.geh(Ziel.VitalDetail(art.typ))
        }

        Gruppentitel("Nächster Arztbesuch")
        // Tapping the card and tapping its "Alle Termine" link lead to the same destination.
        BesuchKarte(d.besuch) { rahmen.nav.geh(Ziel.Arztbesuche) }

        Gruppentitel("Letzter Abgleich")
        AbgleichKarte(rahmen, neuladen)
      }
    }
  }
}

/** Der geladene Stand der Startseite. */
private class UebersichtDaten(val uebersicht: Uebersicht, val besuch: Arztbesuch?)

/** „Guten Morgen/Tag/Abend" nach der Uhrzeit des Geräts. */
private fun gruss(): String =
    when (ZonedDateTime.now().hour) {
      in 5..10 -> "Guten Morgen"
      in 11..17 -> "Guten Tag"
      else -> "Guten Abend"
    }

// ——— Anstehender Plan ———

/**
 * Die früheste offene, geplante Einnahme, die nicht nach Bedarf genommen wird, mit Knöpfen zum
 * Eintragen oder Auslassen.
 */
@Composable
private fun NaechsteEinnahme(
    faellig: List<Einnahme>,
    rahmen: AppRahmen,
    geaendert: () -> Unit,
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // Der Zustand, der gerade eingetragen wird; solange ruhen beide Knöpfe.
  var arbeit by remember { mutableStateOf<String?>(null) }
  // Holds the last failure message for the current entry; it is cleared at the start of every new
  // attempt.
  var fehler by remember { mutableStateOf<String?>(null) }

  // Example: open planned entries due 08:00 and 12:00 plus one open as-needed entry leave two
  // items, so the title reads "2 anstehend" and the 08:00 entry is shown.
  val offen =
      faellig
          .filter { it.zustand == "OPEN" && it.geplant && !it.bedarf }
          .sortedBy { it.faellig }
  val erste = offen.firstOrNull()

  // The count subtitle appears only when more than one entry is pending; a single entry shows the
  // title alone.
  Gruppentitel("Anstehende Einnahme", if (offen.size > 1) "${offen.size} anstehend" else null)
  if (erste == null) {
    Karte {
      Text(
          "Keine anstehenden Einnahmen",
          style = MaterialTheme.typography.bodyLarge,
      )
    }
  } else {
    // Only the overdue state changes the label text and switches its colour to the error colour.
    val stand = MedJson.stand(erste)
    Karte {
      Row(verticalAlignment = Alignment.Top) {
        SymbolFeld(Symbole.medikamente)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
          // Overdue entries read "Fällig seit <time> Uhr"; all others read "<time of day> · <time>
          // Uhr".
          Text(
              text =
                  (if (stand == EinnahmeStand.UEBERFAELLIG) "Fällig seit ${MedJson.uhr(erste.uhrzeit)}"
                  else "${MedJson.tageszeit(erste.uhrzeit)} · ${MedJson.uhr(erste.uhrzeit)}") +
                      " Uhr",
              style = MaterialTheme.typography.labelMedium,
              color =
                  if (stand == EinnahmeStand.UEBERFAELLIG) MaterialTheme.colorScheme.error
                  else MaterialTheme.colorScheme.onSurfaceVariant,
          )
          // Null parts are dropped before joining, so a missing strength leaves just the name
          // without a trailing space.
          Text(
              text = listOfNotNull(erste.name, erste.staerke).joinToString(" "),
              style = MaterialTheme.typography.titleMedium,
          )
          Text(
              text = MedJson.dosis(erste.dosis, erste.einheit),
              style = MaterialTheme.typography.bodyMedium,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      }
      fehler?.let { Hinweis(it, symbol = Symbole.warnung, ton = Ton.FEHLER) }
      Row(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically,
      ) {
        // Closes over the entry shown in this composition and sets the busy state before
        // launching, so both buttons are disabled at once and a second tap cannot start a parallel
        // write.
        fun eintragen(zustand: String) {
          arbeit = zustand
          fehler = null
          // Runs in the composition's scope, so leaving the screen cancels a pending write.
          scope.launch {
            runCatching {
                  withContext(Dispatchers.IO) {
                    MedDaten.trageEin(context, erste, zustand)
                  }
                }
                .onFailure { fehler = it.message ?: "Nicht eingetragen." }
                .onSuccess { geaendert() }
            // Reached after both outcomes, so the buttons always become usable again.
            arbeit = null
          }
        }
        Button(
            onClick = { eintragen("TAKEN") },
            modifier = Modifier.weight(1f),
            enabled = arbeit == null,
            shape = MaterialTheme.shapes.small,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
        ) { Text("Eingetragen") }
        Button(
            onClick = { eintragen("SKIPPED") },
            modifier = Modifier.weight(1f),
            enabled = arbeit == null,
            shape = MaterialTheme.shapes.small,
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
        ) { Text("Entfällt") }
        // Jumps to the medications tab without choosing a specific entry.
        FilledTonalIconButton(
            onClick = { rahmen.nav.waehle(Reiter.MEDIKAMENTE) },
        ) {
          Icon(
              imageVector = Symbole.pfeilRechts,
              contentDescription = "Zum Plan",
              modifier = Modifier.size(20.dp),
          )
        }
      }
    }
  }
}

// ——— Vitalraster ———

/**
 * Die Vitalkarten als zweispaltiges Raster; jede Kachel öffnet ihre Messart. Die Körpergröße folgt
 * als eigene Karte darunter.
 */
@Composable
private fun VitalRaster(karten: List<Vitalkarte>, oeffnen: (Messart) -> Unit) {
  // Fixes the tile order and drops types without a card; for duplicate types only the first card
  // is used. The size card is left out here and shown separately below.
  val kacheln =
      listOf(Messart.SPO2, Messart.PULS, Messart.BLUTDRUCK, Messart.GEWICHT).mapNotNull { art ->
        karten.firstOrNull { it.messart == art }
      }
  // Example: with only SpO2, pulse and weight present, the rows are [SpO2, pulse] and [weight plus
  // an empty half].
  kacheln.chunked(2).forEach { zeile ->
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      zeile.forEach { karte ->
        VitalKachel(
            karte = karte,
            modifier = Modifier.weight(1f),
            oeffnen = { oeffnen(karte.messart) },
        )
      }
      // Eine einzelne letzte Kachel behält halbe Breite.
      if (zeile.size == 1) Spacer(Modifier.weight(1f))
    }
  }
  // The size card appears only when the list contains a size entry.
  karten.firstOrNull { it.messart == Messart.GROESSE }?.let { groesse ->
    Karte(
        onClick = { oeffnen(Messart.GROESSE) },
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        SymbolFeld(Symbole.groesse, 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
          Text(
              "Körpergröße",
              style = MaterialTheme.typography.bodySmall,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
          Wert(groesse)
        }
        // Source and date appear only once a measurement exists.
        groesse.letzter?.let { zuletzt ->
          Column(horizontalAlignment = Alignment.End) {
            Text(
                Kanal.von(zuletzt.kanal, zuletzt.quelle).kurz,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The measurement instant is converted to the device's time zone before taking its
            // calendar date.
            Text(
                Format.datum(zuletzt.zeit.atZone(ZoneId.systemDefault()).toLocalDate()),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
          }
        }
      }
    }
  }
}

/** Der Messwert samt Einheit. */
@Composable
private fun Wert(karte: Vitalkarte) {
  Row(verticalAlignment = Alignment.Bottom) {
    val art = karte.messart
    val letzter = karte.letzter
    Text(
        text = art.wert(letzter?.wert, letzter?.wert2),
        style = MaterialTheme.typography.displaySmall,
    )
    // The unit is shown only alongside a real value, so the placeholder stands without a unit.
    if (letzter != null) {
      Spacer(Modifier.width(4.dp))
      Text(
          text = art.einheit,
          style = MaterialTheme.typography.bodyMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          modifier = Modifier.padding(bottom = 4.dp),
      )
    }
  }
}

/**
 * Eine Vitalkachel: Messart und Symbol, der Wert, der Verlauf in der Farbe des Kanals und darunter
 * Kanal und Zeitpunkt der letzten Messung oder „Noch kein Wert".
 */
@Composable
private fun VitalKachel(karte: Vitalkarte, modifier: Modifier, oeffnen: () -> Unit) {
  // Used as an expression over the enum, so the when must stay exhaustive and any new measurement
  // type needs a symbol here.
  val symbol =
      when (karte.messart) {
        Messart.SPO2 -> Symbole.lunge
        Messart.PULS -> Symbole.herz
        Messart.BLUTDRUCK -> Symbole.druck
        Messart.GEWICHT -> Symbole.waage
        Messart.GROESSE -> Symbole.groesse
      }
  val letzter = karte.letzter
  // Null exactly when there is no last measurement, which is what the non-null assertion further
  // down relies on.
  val quelle = letzter?.let { Kanal.von(it.kanal, it.quelle) }
  Karte(onClick = oeffnen, modifier = modifier, padding = PaddingValues(14.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
          text = karte.messart.kurz,
          style = MaterialTheme.typography.bodyMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          modifier = Modifier.weight(1f),
      )
      Icon(
          imageVector = symbol,
          contentDescription = null,
          tint = MaterialTheme.colorScheme.primary,
          modifier = Modifier.size(20.dp),
      )
    }
    Wert(karte)
    Verlaufslinie(
        werte = karte.verlauf,
        farbe = Color(quelle?.farbe ?: 0xFF0B7285),
        beschreibung = "Verlauf ${karte.messart.titel}",
        hoehe = 28.dp,
    )
    if (letzter == null) {
      Text(
          text = "Noch kein Wert",
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    } else {
      Text(
          text = quelle!!.kurz,
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          maxLines = 1,
      )
      Text(
          text = Format.relativ(letzter.zeit),
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          maxLines = 1,
      )
    }
  }
}

// ——— Arztbesuch ———

@Composable
private fun BesuchKarte(besuch: Arztbesuch?, alle: () -> Unit) {
  Karte(onClick = alle) {
    if (besuch == null) {
      Text("Kein Termin geplant.", style = MaterialTheme.typography.bodyLarge)
    } else {
      Row(verticalAlignment = Alignment.Top) {
        SymbolFeld(Symbole.termin)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
          // A missing practice name falls back to the generic title.
          Text(besuch.praxis ?: "Arztbesuch", style = MaterialTheme.typography.titleMedium)
          besuch.fach?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
          }
          // The time is appended only when one is set; otherwise the line shows the date alone.
          Text(
              text =
                  Format.datum(besuch.datum) +
                      (besuch.uhrzeit?.let { ", ${MedJson.uhr(it)} Uhr" } ?: ""),
              style = MaterialTheme.typography.bodyMedium,
              color = MaterialTheme.colorScheme.primary,
          )
        }
      }
    }
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.End,
        modifier = Modifier.fillMaxWidth(),
    ) {
      Verweis("Alle Termine", alle)
    }
  }
}

// ——— Abgleich ———

/**
 * Das gekoppelte Gerät mit dem Stand des letzten Abgleichs und ein Knopf, der den Abgleich
 * anstößt. Ohne Gerät verweist die Karte nur auf den Abgleich-Reiter.
 */
@Composable
private fun AbgleichKarte(rahmen: AppRahmen, geaendert: () -> Unit) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // Serves as the busy flag for the button and also as a key for re-reading the sync status.
  var uebertraegt by remember { mutableStateOf(false) }
  // Kopplung und Abgleichstand werden neu gelesen, wenn der Rahmen auffrischt; der Stand auch
  // nach jeder Übertragung.
  val geraet = remember(rahmen.auffrischen) { Speicher.geraet(context) }
  // The flag switches to true and back to false around each transfer, so the status is re-read
  // after completion and the new result shows without a full reload.
  val stand = remember(rahmen.auffrischen, uebertraegt) { Speicher.stand(context) }

  Karte {
    Row(verticalAlignment = Alignment.Top) {
      SymbolFeld(Symbole.sensor)
      Spacer(Modifier.width(14.dp))
      Column(Modifier.weight(1f)) {
        if (geraet == null) {
          Text("Kein Pulsoximeter gekoppelt", style = MaterialTheme.typography.titleSmall)
        } else {
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = geraet.name,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            // The success or failure label appears only after at least one sync has been recorded.
            stand?.let {
              Etikett(
                  if (it.erfolg) "Erfolgreich" else "Gescheitert",
                  if (it.erfolg) Ton.ERFOLG else Ton.FEHLER,
              )
            }
          }
          // The stored time is in epoch milliseconds and is converted before relative formatting.
          Text(
              text = stand?.let { Format.relativ(Instant.ofEpochMilli(it.zeit)) + (it.akku?.let { a -> " · Akku $a %" } ?: "") }
                      ?: "Noch kein Abgleich",
              style = MaterialTheme.typography.bodyMedium,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
          stand?.let { Text(it.text, style = MaterialTheme.typography.bodyMedium) }
        }
      }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      Verweis("Zum Abgleich", { rahmen.nav.waehle(Reiter.ABGLEICH) })
      Spacer(Modifier.weight(1f))
      // The transfer button is offered only with a paired device; without one, only the link to
      // the sync tab remains.
      if (geraet != null) {
        TonKnopf(
            text = "Jetzt übertragen",
            icon = Symbole.aktualisieren,
            aktiv = uebertraegt,
        ) {
          uebertraegt = true
          scope.launch {
            // The outcome is discarded here, so a failed transfer shows only through what the
            // re-read status reports.
            runCatching {
              withContext(Dispatchers.IO) {
                Abgleich.laufe(context, Protokoll.KNOPF)
              }
            }
            // Called whatever the outcome, so the whole overview reloads after every transfer
            // attempt.
            geaendert()
            // Resetting the flag stops the button's busy state and, as a key, triggers the status
            // re-read.
            uebertraegt = false
          }
        }
      }
    }
  }
  // Adds space below the last card at the end of the page.
  Spacer(Modifier.height(8.dp))
}
