/*
 * The profile: name, e-mail (read-only), birth date, sex, height and the latest weight
 * (read-only). Saving goes through profilSpeichernMitMeldung; a bumped runde reloads the data.
 */
package de.valvolia.vitacare.ui.mehr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.daten.KontoDaten
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.komponenten.DatumDialog
import de.valvolia.vitacare.ui.komponenten.Feld
import de.valvolia.vitacare.ui.komponenten.Geladen
import de.valvolia.vitacare.ui.komponenten.Hauptknopf
import de.valvolia.vitacare.ui.komponenten.Hinweis
import de.valvolia.vitacare.ui.komponenten.Kopf
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.komponenten.Ton
import de.valvolia.vitacare.ui.komponenten.nichtAenderbarSymbol
import de.valvolia.vitacare.ui.komponenten.rememberLadung
import java.time.LocalDate
import kotlinx.coroutines.launch

/** Werte des Felds „sex“ und ihre Beschriftung. */
private val GESCHLECHTER = listOf("FEMALE" to "Weiblich", "MALE" to "Männlich", "DIVERSE" to "Divers")

@Composable
fun ProfilSeite(rahmen: AppRahmen, zurueck: () -> Unit) {
    val context = LocalContext.current
    val runde = remember { mutableIntStateOf(0) }
    val ladung = rememberLadung(rahmen.auffrischen, runde.intValue) {
        val ich = KontoDaten.ich(context)
        ProfilDaten(
            ich.email, ich.name, KontoDaten.profil(context),
            KontoDaten.letzterWert(context, "HEIGHT"), KontoDaten.letzterWert(context, "WEIGHT"),
        )
    }
    Column {
        Kopf("Profil", zurueck = zurueck)
        Seite {
            Geladen(ladung) { d -> ProfilFormular(d, runde) }
        }
    }
}

/** Das Formular; seine Felder beginnen bei jedem neu geladenen [d] von vorn. */
@Composable
private fun ProfilFormular(d: ProfilDaten, runde: MutableIntState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember(d) { mutableStateOf(d.name) }
    val geburtsdatum = remember(d) { mutableStateOf(d.profil.geburtsdatum) }
    val geschlecht = remember(d) { mutableStateOf(d.profil.geschlecht ?: "") }
    val groesse = remember(d) { mutableStateOf(d.groesse?.wert?.toInt()?.toString() ?: "") }
    val meldung = remember { mutableStateOf<Pair<String, Ton>?>(null) }
    val feldfehler = remember { mutableStateOf(emptyMap<String, String>()) }
    val speichert = remember { mutableStateOf(false) }
    var datumWahl by remember { mutableStateOf(false) }
    val fehler = feldfehler.value

    Feld("Name", name.value, { name.value = it }, fehler = fehler["displayName"])
    Feld("E-Mail", d.email, {}, nurLesen = true, symbol = Symbole.mail, rechts = nichtAenderbarSymbol)
    Feld(
        "Geburtsdatum", geburtsdatum.value?.let(Format::datum) ?: "", {}, nurLesen = true,
        fehler = fehler["birthDate"],
        rechts = { IconButton({ datumWahl = true }) { Icon(Symbole.termin, "Datum wählen") } },
    )
    Text("Geschlecht", style = MaterialTheme.typography.titleSmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        GESCHLECHTER.forEach { (wert, text) ->
            FilterChip(geschlecht.value == wert, { geschlecht.value = wert }, { Text(text) })
        }
    }
    fehler["sex"]?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    Feld(
        "Größe", groesse.value, { groesse.value = it }, hilfe = "in cm", fehler = fehler["value"],
        tastatur = KeyboardType.Number, symbol = Symbole.groesse,
    )
    Feld(
        "Gewicht", d.gewicht?.let { Format.zahl(it.wert, 1) + " " + it.einheit } ?: Format.FEHLT, {},
        nurLesen = true, symbol = Symbole.waage, rechts = nichtAenderbarSymbol,
    )
    meldung.value?.let { Hinweis(it.first, ton = it.second) }
    Hauptknopf("Speichern", laedt = speichert.value) {
        speichert.value = true
        meldung.value = null
        feldfehler.value = emptyMap()
        scope.launch {
            profilSpeichernMitMeldung(
                d, context, name, geburtsdatum, geschlecht, groesse, meldung, runde, feldfehler, speichert,
            )
        }
    }

    if (datumWahl) {
        DatumDialog(
            geburtsdatum.value?.toString() ?: "",
            {
                geburtsdatum.value = LocalDate.parse(it)
                datumWahl = false
            },
            { datumWahl = false },
        )
    }
}
