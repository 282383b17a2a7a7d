/*
 * An activity that shows a fixed explanation screen about the Health Connect data the app reads,
 * where that data goes and how to switch it off. onCreate sets a Compose tree that is themed by
 * VitacareThema and laid out as one full-screen column. The column holds a header with a back
 * action, then a Seite with three title-and-text cards, a lock hint, a pointer to the privacy
 * notes and RechtlicheVerweise. The screen keeps no state and reads no data, so every sentence it
 * shows is a hard-coded German string in this file.
 */
package de.valvolia.vitacare

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.valvolia.vitacare.ui.komponenten.Hinweis
import de.valvolia.vitacare.ui.komponenten.Karte
import de.valvolia.vitacare.ui.komponenten.Kopf
import de.valvolia.vitacare.ui.komponenten.RechtlicheVerweise
import de.valvolia.vitacare.ui.komponenten.Seite
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.komponenten.Ton
import de.valvolia.vitacare.ui.theme.Darstellung
import de.valvolia.vitacare.ui.theme.VitacareThema

/**
 * Was die App aus Health Connect liest — und wohin es geht.
 */
class GesundheitsdatenHinweis : ComponentActivity() {

    override fun onCreate(gespeichert: Bundle?) {
        super.onCreate(gespeichert)
        // With edge-to-edge on, content can draw behind the system bars. The safeDrawingPadding
        // further down keeps the text out from under them.
        enableEdgeToEdge()
        setContent {
            // The colour scheme comes from Darstellung.farbschema for this activity. It wraps the
            // whole tree, so the MaterialTheme lookups below read from it.
            VitacareThema(Darstellung.farbschema(this)) {
                // Modifier order matters here. The background is applied at full size before
                // safeDrawingPadding, so the colour also fills the area behind the system bars
                // while the children are inset.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        .safeDrawingPadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The back action calls finish(), which closes this activity and returns to
                    // whatever opened it.
                    Kopf(
                        titel = "Health Connect",
                        untertitel = "Wofür Resq1 Vitacare die Daten liest",
                        zurueck = { finish() },
                    )
                    Seite {
                        // Each Karte pairs a titleSmall heading with a bodyMedium paragraph. The
                        // three cards cover what is read, where it goes and background reading, in
                        // that order.
                        Karte {
                            Text(
                                "Was die App liest",
                                style = MaterialTheme.typography.titleSmall,
                            )
                            // This text only describes the reading behaviour (30 days at first,
                            // then changes). Nothing in this activity reads anything, so if the
                            // sync changes, the wording must be edited here by hand.
                            Text(
                                "Gewicht und Blutdruck, die andere Apps in Health Connect geschrieben haben – beim ersten Mal die letzten 30 Tage, danach nur Neues und Gelöschtes.",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        Karte {
                            Text(
                                "Wohin die Daten gehen",
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Text(
                                "Ausschließlich an dein Konto bei Resq1 Vitacare. Dort stehen sie mit der Quelle „Health Connect“ neben deinen anderen Messwerten. Was du in Health Connect löschst, verschwindet auch in Vitacare. Weitergegeben wird nichts.",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        Karte {
                            Text(
                                "Im Hintergrund",
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Text(
                                "Mit „Im Hintergrund lesen“ holt die App neue Werte etwa stündlich, auch wenn sie nicht offen ist. Ohne dieses Recht liest sie nur, wenn du sie öffnest.",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // The neutral-toned hint with the lock symbol names both ways to switch
                        // off. It also states that data already taken over stays in Vitacare.
                        Hinweis(
                            text = "Abschalten: in der App unter Abgleich → Health Connect → „Verbindung trennen“ oder hier in Health Connect die Rechte entziehen. Übernommene Messwerte bleiben in Vitacare, bis du sie dort löschst.",
                            symbol = Symbole.schloss,
                            ton = Ton.NEUTRAL,
                        )
                        // This is plain text and not a link, so the privacy notes cannot be opened
                        // from here.
                        Text(
                            "Mehr dazu in den Datenschutzhinweisen von Resq1 Vitacare.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // RechtlicheVerweise comes last inside Seite and closes the page.
                        RechtlicheVerweise()
                    }
                }
            }
        }
    }
}
