/*
 * Renders the full-screen drink mode from the model's collected state, and re-reads the clock
 * every 30 seconds so the night check and the relative times stay current. The current time, in
 * the state's zone or else the system zone, chooses between the TAG and NACHT palettes and sets
 * the window brightness. A long press starts unlocking: with no PIN it opens the end-only dialog
 * directly, otherwise PinDialog reports a Freigabe that picks management or end-only. Back presses
 * are swallowed, so this flow is the only way out.
 */
package de.valvolia.vitacare.ui.trink

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.valvolia.vitacare.trink.TrinkModell

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.delay

/**
 * Day palette, used whenever the current time lies outside the night window.
 */
private val TAG = Farben(
    Color(0xFFF1F5F9),
    Color.White,
    Color(0xFF0F172A),
    Color(0xFF475569),
    Color(0xFF1F6FB2),
    Color(0xFFD6E6F5),
    Color(0xFFC62828),
    Color(0xFFB45309),
    Color(0xFF18507F),
)

/**
 * Night palette, used while the current time lies inside the night window.
 */
private val NACHT = Farben(
    Color.Black,
    Color(0xFF0B1220),
    Color(0xFF94A3B8),
    Color(0xFF64748B),
    Color(0xFF1E4F7D),
    Color(0xFF14243A),
    Color(0xFF8E2A2A),
    Color(0xFF8A5A1E),
    Color(0xFF102A44),
)

/**
 * Haupt-Bildschirm des Trink-Modus.
 *
 * **Verhalten:**
 *  - Vollbild; innerhalb des Nachtfensters dunkle Farben und stark
 *    gedimmte Bildschirmhelligkeit.
 *  - Langes Drücken auf irgendeine Stelle fragt die PIN ab; ohne PIN
 *    öffnet sich direkt der Beenden-Dialog.
 *  - Back-Button wird unterdrückt.
 */
@Composable
internal fun TrinkModusBildschirm(modell: TrinkModell, beenden: () -> Unit) {
    val anzeige by modell.zustand.collectAsState()
    // Only the first composition and the loop below set this clock, so time-dependent output can
    // lag real time by up to 30 seconds.
    var jetzt by remember { mutableStateOf(Instant.now()) }

    // Tick alle 30 Sekunden damit "in 34m" fresh bleibt.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this loop starts once per entry into composition and is cancelled when
        // the screen leaves it.
        while (true) {
            delay(30_000L)
            jetzt = Instant.now()
        }
    }

    val stand = anzeige.stand
    // Without a stand the system default zone is used, so the night check also works while
    // connecting.
    val zone = stand?.zeitzone ?: ZoneId.systemDefault()
    val nachtfenster = anzeige.nacht
    val uhrzeitJetzt = jetzt.atZone(zone).toLocalTime()
    // This is recomputed on each recomposition, so crossing a window edge takes effect at the next
    // tick at the latest.
    val nachtAktiv = nachtfenster.enthaelt(uhrzeitJetzt)
    val farbe = if (nachtAktiv) NACHT else TAG

    val context = LocalContext.current
    val activity = context as? Activity

    // Keyed on nachtAktiv, this reruns only when night mode flips, and it does nothing if the
    // context is not an Activity.
    LaunchedEffect(nachtAktiv) {
        val window = activity?.window ?: return@LaunchedEffect
        val parameter = window.attributes
        parameter.screenBrightness = if (nachtAktiv) {
            0.05f
        } else {
            WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
        // Assigning the attributes back to the window is what applies the change; editing the
        // object alone does not.
        window.attributes = parameter
    }

    // Back-Button wird abgefangen und ignoriert.
    BackHandler { }

    var pinFragen by remember { mutableStateOf(false) }
    // A null value means no dialog; the Freigabe the PIN check grants decides which dialog
    // appears.
    var verwaltung by remember { mutableStateOf<TrinkModell.Freigabe?>(null) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(farbe.grund)
            .pointerInput(Unit) {
                detectTapGestures(
                    onLongPress = {
                        if (modell.ohnePin()) {
                            verwaltung = TrinkModell.Freigabe.NUR_BEENDEN
                        } else {
                            pinFragen = true
                        }
                    },
                )
            }
            .semantics {
                contentDescription = "Trink-Modus. Lange drücken zum Ändern."
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Until the first stand arrives, only the model's message is shown, or "Verbinde …" when
        // there is none.
        if (stand == null) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = anzeige.meldung ?: "Verbinde …",
                    color = farbe.schrift,
                    fontSize = 26.sp,
                )
            }
        } else {
            Inhalt(
                stand,
                anzeige,
                jetzt,
                farbe,
            )
        }
    }

    if (pinFragen) {
        PinDialog(
            modell,
            { pinFragen = false },
            { erlaubt ->
                pinFragen = false
                // The PIN dialog closes and the granted level opens the matching dialog in the
                // same step.
                verwaltung = erlaubt
            },
        )
    }

    val freigabeWert = verwaltung
    // ALLES opens full management only once a stand exists; any other non-null level, or ALLES
    // before the first stand, falls back to the end-only dialog.
    if (freigabeWert == TrinkModell.Freigabe.ALLES && stand != null) {
        Verwaltung(
            modell,
            stand,
            { verwaltung = null },
            {
                verwaltung = null
                // The dialog state is cleared before beenden runs, so no dialog is left open even
                // if the screen stays.
                beenden()
            },
        )
    } else if (freigabeWert != null) {
        NurBeenden(
            modell.ohnePin(),
            { verwaltung = null },
            {
                verwaltung = null
                beenden()
            },
        )
    }
}
