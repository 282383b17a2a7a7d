/*
 * The Mehr tab: account header from Speicher.konto, one menu row per page it leads to, sign out
 * through rahmen.abmelden (the confirmation dialog lives in VitacareApp), legal links, version.
 */
package de.valvolia.vitacare.ui.mehr

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.BuildConfig
import de.valvolia.vitacare.Speicher
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.ui.AppRahmen
import de.valvolia.vitacare.ui.Ziel
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Kopf
import de.valvolia.vitacare.ui.komponenten.MenueZeile
import de.valvolia.vitacare.ui.komponenten.Nebenknopf
import de.valvolia.vitacare.ui.komponenten.RechtlicheVerweise
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.theme.zusatz

@Composable
fun MehrSeite(rahmen: AppRahmen) {
    val context = LocalContext.current
    val (name, email) = remember(rahmen.auffrischen) { Format.kontoTeile(Speicher.konto(context)) }
    Column {
        Kopf("Mehr")
        Seite {
            Karte {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(48.dp).background(zusatz.hinweisFlaeche, CircleShape), Alignment.Center) {
                        Text(Format.initialen(name), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
                    }
                    Spacer(Modifier.width(14.dp))
                    Column {
                        Text(name, style = MaterialTheme.typography.titleMedium)
                        Text(email, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            Karte(padding = PaddingValues(16.dp, 4.dp)) {
                listOf(
                    Triple(Symbole.person, "Profil", Ziel.Profil),
                    Triple(Symbole.uhr, "Erinnerungen", Ziel.Erinnerungen),
                    Triple(Symbole.einstellungen, "Einstellungen", Ziel.Einstellungen),
                    Triple(Symbole.tropfen, "Blutwerte", Ziel.Blutwerte),
                    Triple(Symbole.arztbesuche, "Arztbesuche", Ziel.Arztbesuche),
                    Triple(Symbole.sensor, "Standort", Ziel.Standort),
                    Triple(Symbole.sensor, "Akku", Ziel.Akku),
                ).forEachIndexed { i, (symbol, titel, ziel) ->
                    if (i > 0) HorizontalDivider(color = zusatz.kontur)
                    MenueZeile(
                        symbol = symbol, titel = titel,
                        trailing = { Icon(Symbole.weiter, null) },
                        onClick = { rahmen.nav.geh(ziel) },
                    )
                }
            }
            // Öffnet nur die Rückfrage in VitacareApp.
            Nebenknopf("Abmelden", Modifier.fillMaxWidth(), farbe = MaterialTheme.colorScheme.error, onClick = rahmen.abmelden)
            RechtlicheVerweise()
            Text(
                "Version ${BuildConfig.VERSION_NAME}", Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}
