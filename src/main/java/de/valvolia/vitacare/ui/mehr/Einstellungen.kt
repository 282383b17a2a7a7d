/*
 * Settings: the colour scheme, applied at once through rahmen.setzeFarbschema, and the way to the
 * Trink-Modus page.
 */
package de.valvolia.vitacare.ui.mehr

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.Ziel
import de.valvolia.vitacare.ui.komponenten.Abschnitt
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Kopf
import de.valvolia.vitacare.ui.komponenten.MenueZeile
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.theme.Farbschema

@Composable
fun EinstellungenSeite(rahmen: AppRahmen, zurueck: () -> Unit) {
    Column {
        Kopf("Einstellungen", zurueck = zurueck)
        Seite {
            Abschnitt("Darstellung", Symbole.auge)
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                Farbschema.entries.forEachIndexed { i, schema ->
                    SegmentedButton(
                        selected = rahmen.farbschema == schema,
                        onClick = { rahmen.setzeFarbschema(schema) },
                        shape = SegmentedButtonDefaults.itemShape(i, Farbschema.entries.size),
                    ) { Text(schema.name.lowercase().replaceFirstChar(Char::uppercase)) }
                }
            }
            Abschnitt("Trink-Modus", Symbole.tropfen)
            Karte {
                MenueZeile(
                    symbol = Symbole.tropfen, titel = "Trink-Modus",
                    text = "Trinkprotokoll des Zimmers auf diesem Gerät",
                    trailing = { Icon(Symbole.weiter, null) },
                    onClick = { rahmen.nav.geh(Ziel.TrinkModus) },
                )
            }
        }
    }
}
