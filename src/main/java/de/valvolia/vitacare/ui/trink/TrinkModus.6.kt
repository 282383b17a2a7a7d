/*
 * Shows a management dialog for a drinking state and opens follow-up dialogs from it. Three
 * remembered values decide which follow-up dialog appears: the content callbacks set them, and
 * each follow-up dialog's dismiss callback clears them again.
 */
package de.valvolia.vitacare.ui.trink

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.valvolia.vitacare.trink.TrinkModell
import de.valvolia.vitacare.trink.TrinkStand

/** Verwaltungsdialog mit Nachtrags-, Änderungs- und Beenden-Dialogen. */
@Composable
private fun Verwaltung(
    modell: TrinkModell,
    stand: TrinkStand,
    schliessen: () -> Unit,
    beenden: () -> Unit,
) {
    // A non-null value holds the drink for which a backfill is requested; null means no backfill
    // dialog is shown.
    var nachtragFuer by remember { mutableStateOf<TrinkStand.Getraenk?>(null) }
    var aendernVon by remember { mutableStateOf<TrinkStand.Eintrag?>(null) }
    var beendenMenue by remember { mutableStateOf(false) }

    // Platform default width is disabled so that the 92 percent width set on the surface applies.
    Dialog(onDismissRequest = schliessen, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .heightIn(max = 720.dp),
            shape = RoundedCornerShape(16.dp),
        ) {
            VerwaltungInhalt(stand, { nachtragFuer = it }, { aendernVon = it }, schliessen, { beendenMenue = it })
        }
    }

    // The follow-up dialogs are composed after the main dialog, not inside its surface, so the
    // main dialog stays shown while they are open.
    nachtragFuer?.let { g ->
        NachtragDialog(modell, g, stand, { nachtragFuer = null })
    }
    aendernVon?.let { e ->
        AendernDialog(modell, e, stand, { aendernVon = null })
    }
    // The first callback only resets the flag; beenden is passed on unchanged.
    if (beendenMenue) {
        BeendenFragen({ beendenMenue = false }, beenden)
    }
}
