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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import de.valvolia.vitacare.trink.TrinkModell
import de.valvolia.vitacare.trink.TrinkStand
import de.valvolia.vitacare.trink.TrinkTexte

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    val farben = if (nachtAktiv) NACHT else TAG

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
            .background(farben.grund)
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
                    color = farben.schrift,
                    fontSize = 26.sp,
                )
            }
        } else {
            Inhalt(
                stand,
                anzeige,
                jetzt,
                farben,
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

    // ALLES opens full management only once a stand exists; any other non-null level, or ALLES
    // before the first stand, falls back to the end-only dialog.
    if (verwaltung == TrinkModell.Freigabe.ALLES && stand != null) {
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
    } else if (verwaltung != null) {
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

/*
 * Arranges the content inside 24 dp padding: Kopfzeile on top, Fusszeile at the bottom, and
 * between them Stand and Eintraege, side by side or stacked depending on the measured space.
 */

@Composable
private fun Inhalt(
    stand: TrinkStand,
    anzeige: TrinkModell.Anzeige,
    jetzt: Instant,
    farben: Farben,
) {
    // The padding sits on this box's modifier, so maxWidth and maxHeight already exclude it.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
    ) {
        // Wider than tall: show status and entries side by side.
        val zweispaltig = maxWidth > maxHeight

        Column(modifier = Modifier.fillMaxSize()) {
            Kopfzeile(stand, anzeige, farben)
            Spacer(Modifier.height(16.dp))
            if (zweispaltig) {
                // weight(1f) gives the row all leftover height, pushing Fusszeile to the bottom.
                Row(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(32.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Weights 1.2 to 1 split the width after the 32 dp gap: 652 dp leaves 620, so
                    // Stand gets about 338 dp and Eintraege about 282.
                    Stand(stand, jetzt, farben, modifier = Modifier.weight(1.2f))
                    Eintraege(stand, farben, modifier = Modifier.weight(1f))
                }
            } else {
                Stand(stand, jetzt, farben, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(16.dp))
                // Here the weight is vertical, so Eintraege fills the height that Stand leaves.
                Eintraege(stand, farben, modifier = Modifier.weight(1f).fillMaxWidth())
            }
            Fusszeile(stand, anzeige, farben)
        }
    }
}

/*
 * Draws a header row with today's date in bold on the left and a pill-shaped badge on the right
 * that shows whether the data is live or, if not, when it was fetched.
 */

@Composable
private fun Kopfzeile(stand: TrinkStand, anzeige: TrinkModell.Anzeige, farben: Farben) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The date comes from the stand's instant in its own zone, stand.zeitzone.
        val datum = TrinkTexte.datum(stand.jetzt.atZone(stand.zeitzone).toLocalDate())
        // weight(1f) gives the date all width the badge leaves free, so a long date wraps instead
        // of pushing the badge out.
        Text(
            datum,
            modifier = Modifier.weight(1f),
            color = farben.schrift,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 36.sp,
        )
        // When not live and geholt is set, this yields "nicht live · Stand " plus the formatted
        // time; if geholt is null, orEmpty leaves just "nicht live".
        val text = if (anzeige.live) "live"
        else "nicht live" + anzeige.geholt?.let { " · Stand " + TrinkTexte.uhr(it, stand.zeitzone) }.orEmpty()
        Spacer(Modifier.width(12.dp))
        // percent = 50 rounds both ends into a pill; green shades mark live, the theme's light
        // blue and muted colours mark not live.
        Surface(
            shape = RoundedCornerShape(percent = 50),
            color = if (anzeige.live) Color(0xFFDCFCE7) else farben.blauHell,
        ) {
            Text(
                text,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                color = if (anzeige.live) Color(0xFF166534) else farben.leise,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/*
 * Renders the drinking status as a gauge beside a text column. Stand draws Glas first, then picks
 * one text state from TrinkStand: not ready, limit reached, or amount remaining. Unless the status
 * is not ready, it then shows the total against the limit and, when known, the time of the last
 * drink. Glas scales its fill so that reaching the limit lands on the red line drawn 10% below the
 * top.
 */

@Composable
private fun Stand(stand: TrinkStand, jetzt: Instant, farben: Farben, modifier: Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glas(stand, farben)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            if (!stand.bereit) {
                Text("Die Zentrale wartet auf ihre Einstellungen aus Vitacare.", color = farben.schrift, fontSize = 22.sp)
                // Column is inline, so this return leaves Stand itself and skips every line below.
                return
            }
            if (stand.erreicht) {
                Text(
                    "Für heute ist die Trinkmenge erreicht",
                    color = farben.rot,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 38.sp,
                )
            } else {
                Text("Heute noch", color = farben.schrift, fontSize = 24.sp)
                // The remaining amount turns orange when stand.knapp is set.
                Text(
                    TrinkTexte.ml(stand.restMl),
                    color = if (stand.knapp) farben.orange else farben.schrift,
                    fontSize = 76.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 80.sp,
                )
                // The first drink whose symbol matches GLASS, ignoring case, supplies the size for
                // the estimate. The estimate appears only when TrinkTexte.ungefaehr returns
                // non-empty text.
                val glas = stand.getraenke.firstOrNull { it.symbol.equals("GLASS", ignoreCase = true) }
                TrinkTexte.ungefaehr(stand.restMl, glas?.ml).takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = farben.leise, fontSize = 22.sp)
                }
            }
            // For example, 2300 of 2000 ml gives 300, which is appended as the amount over the
            // limit. At or below the limit, nothing is appended.
            val ueber = stand.gesamtMl - stand.limitMl
            Text(
                "Getrunken: ${TrinkTexte.ml(stand.gesamtMl)} von ${TrinkTexte.ml(stand.limitMl)}" +
                    if (ueber > 0) " – ${TrinkTexte.ml(ueber)} über dem Limit" else "",
                color = farben.leise,
                fontSize = 18.sp,
            )
            // When no last drink is recorded, this line is omitted.
            stand.zuletzt?.let { zeit ->
                Text(
                    "Zuletzt: ${TrinkTexte.uhr(zeit, stand.zeitzone)} Uhr · ${TrinkTexte.seit(jetzt, zeit)}",
                    color = farben.leise,
                    fontSize = 18.sp,
                )
            }
        }
    }
}

@Composable
private fun Glas(stand: TrinkStand, farben: Farben) {
    // For example, 1000 of 2000 ml fills 0.45 of the height, and exactly 2000 fills 0.9. Any
    // amount above about 2222 ml clamps to 1. A limit of 0 leaves the glass empty.
    val anteil = if (stand.limitMl > 0) (stand.gesamtMl.toFloat() / stand.limitMl * 0.9f).coerceIn(0f, 1f) else 0f
    Canvas(modifier = Modifier.size(width = 130.dp, height = 200.dp)) {
        val kante = 6.dp.toPx()
        val ecke = CornerRadius(14.dp.toPx())
        drawRoundRect(farben.blauHell, cornerRadius = ecke)
        // The fill is anchored to the bottom edge and grows upward.
        val fuellHoehe = size.height * anteil
        drawRoundRect(
            farben.blau,
            topLeft = Offset(0f, size.height - fuellHoehe),
            size = Size(size.width, fuellHoehe),
            cornerRadius = ecke,
        )
        // This line at 10% from the top matches the 0.9 fill reached at the limit.
        drawLine(
            farben.rot,
            start = Offset(0f, size.height * 0.1f),
            end = Offset(size.width, size.height * 0.1f),
            strokeWidth = 5.dp.toPx(),
        )
        // The outline is drawn last so it stays visible over the fill.
        drawRoundRect(farben.schrift, cornerRadius = ecke, style = Stroke(width = kante))
    }
}

/*
 * Renders two parts of a drink-tracking screen from a TrinkStand snapshot, coloured by a shared
 * Farben palette: a scrolling log of today's intakes and a footer with a status message and a hint
 * banner. Clock times, millilitre amounts and help texts are all formatted by TrinkTexte, with
 * times in the snapshot's own time zone. Both composables read their inputs fresh on each
 * recomposition and keep no state beyond the scroll position.
 */

// Scrollable list of today's entries, newest first, at most 12.
@Composable
private fun Eintraege(stand: TrinkStand, farben: Farben, modifier: Modifier) {
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("Heute vermerkt", color = farben.leise, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // With no entries the placeholder appears under the heading and the loop below draws
        // nothing.
        if (stand.eintraege.isEmpty()) {
            Text("Heute noch nichts vermerkt.", color = farben.leise, fontSize = 20.sp)
        }
        // asReversed gives a reversed view without copying, so with 20 stored entries the rows
        // show entries 20 down to 9.
        stand.eintraege.asReversed().take(12).forEach { e ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The fixed 84 dp width keeps the colour markers and names aligned in one column
                // whatever the time text's length.
                Text(
                    TrinkTexte.uhr(e.zeit, stand.zeitzone),
                    modifier = Modifier.width(84.dp),
                    color = farben.schrift, fontSize = 26.sp, fontWeight = FontWeight.Bold
                )
                // The symbol check ignores case, so "cup" or "Cup" is orange and every other
                // symbol, including an empty one, is blue.
                Box(Modifier.size(14.dp).background(if (e.symbol.equals("CUP", true)) farben.orange else farben.blau, RoundedCornerShape(3.dp)))
                Text(
                    "${e.name} – ${TrinkTexte.ml(e.ml)}${if (e.geaendert) " (geändert)" else ""}",
                    color = farben.schrift, fontSize = 20.sp
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.Fusszeile(stand: TrinkStand, anzeige: TrinkModell.Anzeige, farben: Farben) {
    // Without an explicit hint, list the help text of each drink symbol once.
    val hinweis = stand.hinweis ?: stand.getraenke
        .distinctBy { it.symbol.uppercase(Locale.ROOT) }
        .joinToString("   ·   ") { TrinkTexte.hilfe(it) }
    // The status message is drawn only when anzeige carries one.
    anzeige.meldung?.let {
        Text(it, modifier = Modifier.padding(top = 8.dp), color = farben.leise, fontSize = 16.sp)
    }
    // Symbols are deduplicated in upper case, matching the case-insensitive colour check. With no
    // explicit hint and no drinks, the joined text is empty and the banner is skipped.
    if (hinweis.isNotBlank()) {
        Surface(Modifier.fillMaxWidth().padding(top = 12.dp), shape = RoundedCornerShape(12.dp), color = farben.leiste) {
            Text(hinweis, modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/*
 * Shows a modal PIN prompt, checks the entered PIN through TrinkModell in a coroutine, and either
 * hands the granted TrinkModell.Freigabe to ok or shows an error line. The remembered states pin,
 * fehler and arbeitet drive the input field, the error text and whether confirming is possible.
 * Dismissing the dialog or tapping Abbrechen calls abbrechen without any check.
 */

@Composable
private fun PinDialog(
    modell: TrinkModell,
    abbrechen: () -> Unit,
    ok: (TrinkModell.Freigabe) -> Unit,
) {
    // The scope is tied to this dialog's composition, so a pending check is cancelled if the
    // dialog leaves the composition.
    val scope = rememberCoroutineScope()
    val pinZustand = remember { mutableStateOf("") }
    var pin by pinZustand
    val fehlerZustand = remember { mutableStateOf<String?>(null) }
    var fehler by fehlerZustand
    // True while a check runs; it disables Bestätigen so repeated taps cannot start parallel
    // checks.
    val arbeitetZustand = remember { mutableStateOf(false) }
    var arbeitet by arbeitetZustand
    AlertDialog(
        onDismissRequest = abbrechen,
        title = { Text("PIN eingeben") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Ändern, Nachtragen und Beenden nur mit dem PIN, der in Vitacare für die Zentrale gesetzt ist.")
                OutlinedTextField(
                    value = pin,
                    // Only digits, at most 8 of them
                    onValueChange = { pin = it.filter { zeichen -> zeichen.isDigit() }.take(8) },
                    label = { Text("Zentralen-PIN") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                // Rendered only after a rejected check has set fehler.
                fehler?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = pin.length >= 4 && !arbeitet,
                onClick = {
                    arbeitet = true
                    // A refusal shows the model's reason (hub, lock or unknown PIN) and clears the PIN.
                    scope.launch { pruefePinUndFreigeben(modell, ok, pinZustand, arbeitetZustand, fehlerZustand) }
                },
            ) { Text("Bestätigen") }
        },
        dismissButton = { TextButton(onClick = abbrechen) { Text("Abbrechen") } },
    )
}

/*
 * Shows a management dialog for a drinking state and opens follow-up dialogs from it. Three
 * remembered values decide which follow-up dialog appears: the content callbacks set them, and
 * each follow-up dialog's dismiss callback clears them again.
 */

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

/*
 * Renders a scrollable screen for editing one drinking day held in a TrinkStand, which it only
 * reads. Add, change and end buttons never change the data directly: they pass the chosen
 * drink, the chosen entry or a true flag to the callbacks the caller passes in.
 * Acting on those values is left to whoever observes them. Only "Fertig" calls back directly,
 * through onZurueck.
 */

@Composable
private fun VerwaltungInhalt(
    stand: TrinkStand,
    nachtragGetraenk: (TrinkStand.Getraenk) -> Unit,
    loeschZiel: (TrinkStand.Eintrag) -> Unit,
    onZurueck: () -> Unit,
    beendenFrage: (Boolean) -> Unit
) {
    Column(
        modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Trinkprotokoll ändern", style = MaterialTheme.typography.headlineSmall)
        Text("Nachtragen", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // One button per configured drink. A click passes that drink to nachtragGetraenk and
            // does not create an entry itself.
            stand.getraenke.forEach { getraenk ->
                OutlinedButton(onClick = {
                    nachtragGetraenk(getraenk)
                }) {
                    Text("${getraenk.name} (${TrinkTexte.ml(getraenk.ml)})")
                }
            }
        }
        HorizontalDivider()
        Text("Einträge dieses Trinktags", style = MaterialTheme.typography.titleMedium)
        // With no entries, only this note appears and the loop below draws nothing.
        if (stand.eintraege.isEmpty()) Text("Heute noch nichts vermerkt.")
        // Neueste Einträge zuerst
        stand.eintraege.asReversed().forEach { eintrag ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the text column take all remaining width, which keeps the minus
                // button at the row's right edge.
                Column(modifier = Modifier.weight(1f)) {
                    // The "(geändert)" suffix is added only when eintrag.geaendert is true.
                    // Otherwise an empty string is appended.
                    Text(
                        "${TrinkTexte.uhr(eintrag.zeit, stand.zeitzone)} Uhr – ${eintrag.name} – " +
                            "${TrinkTexte.ml(eintrag.ml)}" +
                            if (eintrag.geaendert) " (geändert)" else ""
                    )
                    Text(
                        TrinkTexte.quelle(eintrag.quelle),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Passes this entry to loeschZiel for deletion. Nothing is removed from stand here.
                OutlinedButton(onClick = {
                    loeschZiel(eintrag)
                }) { Text("−") }
            }
        }
        HorizontalDivider()
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Only raises the beendenFrage flag; the caller asks before ending the mode.
            TextButton(onClick = { beendenFrage(true) }) {
                Text("Trink-Modus beenden", color = MaterialTheme.colorScheme.error)
            }
            // The weighted spacer pushes "Fertig" to the far end of the row.
            Spacer(Modifier.weight(1f))
            Button(onClick = onZurueck) { Text("Fertig") }
        }
    }
}

/*
 * Drink-mode dialogs. NurBeenden handles the case where nothing can be changed here; it opens the
 * BeendenFragen confirmation on top of itself through a local flag.
 */

/** Asks before the drink mode is ended. */
@Composable
private fun BeendenFragen(abbrechen: () -> Unit, beenden: () -> Unit) {
    // Tapping outside the dialog and the "Abbrechen" button both call abbrechen, so only the
    // confirm button ever calls beenden.
    AlertDialog(
        onDismissRequest = abbrechen,
        confirmButton = { TextButton(onClick = beenden) { Text("Beenden", color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton(onClick = abbrechen) { Text("Abbrechen") } },
        title = { Text("Trink-Modus beenden?") },
        text = {
            Text(
                "Das Gerät zeigt danach wieder die normale App. Den Trink-Modus startet man unter " +
                    "Mehr → Einstellungen → Trink-Modus neu."
            )
        },
    )
}

/**
 * Shown when nothing can be changed from here (no room PIN set, or the Zentrale not reachable):
 * the dialog can be closed, or the drink mode ended after a confirmation.
 */
@Composable
private fun NurBeenden(ohnePin: Boolean, schliessen: () -> Unit, beenden: () -> Unit) {
    // The flag is remembered inside this dialog, so the confirmation starts closed each time
    // NurBeenden enters composition and disappears with it.
    var beendenFragen by remember { mutableStateOf(false) }
    // "Erneut prüfen" only calls schliessen, exactly like dismissing, so any renewed check is up
    // to the caller.
    AlertDialog(
        onDismissRequest = schliessen,
        confirmButton = { Button(onClick = schliessen) { Text("Erneut prüfen") } },
        dismissButton = {
            TextButton(onClick = { beendenFragen = true }) { Text("Trink-Modus beenden") }
        },
        title = { Text("Zentrale nicht verfügbar") },
        text = {
            Text(
                if (ohnePin)
                    "Für die Zentrale ist kein Zimmer-PIN gesetzt. Ohne ihn lässt sich hier " +
                        "nichts ändern oder nachtragen – das geht im Portal. Gesetzt wird er im " +
                        "Portal unter Trinkprotokoll → Zentrale."
                else
                    "Die Zentrale ist nicht erreichbar. Nachtragen und Ändern gehen jetzt " +
                        "nur im Portal; der Trink-Modus lässt sich aber beenden."
            )
        },
    )
    // The confirmation is drawn on top of this dialog, and cancelling it only clears the flag,
    // which returns the user to this dialog.
    if (beendenFragen) {
        BeendenFragen(abbrechen = { beendenFragen = false }, beenden = beenden)
    }
}

/*
 * Records a drink after the fact. Two text fields collect an amount and a clock time, and the
 * confirm button checks both before passing a valid pair to the model in a coroutine. Errors from
 * that check or from the model appear below the fields. The dialog closes only when the user
 * cancels or the model call returns no message.
 */

/**
 * Trägt ein Getränk mit Menge und Uhrzeit nach. Ein Nachtrag zählt ohne Sperrzeit
 * und geht an Vitacare.
 */
@Composable
private fun NachtragDialog(
    modell: TrinkModell,
    getraenk: TrinkStand.Getraenk,
    stand: TrinkStand,
    onDismiss: () -> Unit,
) {
    // The scope is bound to the dialog's composition, so a save still running is cancelled if the
    // dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // This state is kept only with remember, so it starts empty again whenever the dialog is
    // composed anew.
    var eingabe by remember { mutableStateOf("") }
    var zeit by remember { mutableStateOf("") }
    val fehlerZustand = remember { mutableStateOf<String?>(null) }
    var fehler by fehlerZustand
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val menge = eingabe.toIntOrNull()
                val zeitpunkt = TrinkTexte.zeitpunkt(zeit, Instant.now(), stand.zeitzone)
                when {
                    // The amount is checked first, so only one message shows at a time. Empty
                    // input or "0" fails here. The field allows up to 9999, so an entry such as
                    // "7500" is rejected here.
                    menge == null || menge !in 1..5_000 ->
                        fehler = "Die Menge muss zwischen 1 und 5000 ml liegen."
                    // A null result from the time parser counts as a badly formatted time.
                    zeitpunkt == null ->
                        fehler = "Bitte die Uhrzeit als HH:MM angeben."
                    // A failed save keeps the dialog open and shows the model's message.
                    else -> scope.launch { speichereNachtrag(modell, getraenk, menge, zeitpunkt, onDismiss, fehlerZustand) }
                }
            }) {
                Text("Speichern")
            }
        },
        dismissButton = {
            TextButton(onDismiss) { Text("Abbrechen") }
        },
        title = {
            Text("${getraenk.name} nachtragen")
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Pasted text loses its non-digits, so "2,5 l" becomes "25".
                OutlinedTextField(
                    value = eingabe,
                    // Nur Ziffern, höchstens vier Stellen
                    onValueChange = { eingabe = it.filter(Char::isDigit).take(4) },
                    label = { Text("Menge in ml") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // No characters are filtered here, so the format is checked only when the user
                // taps save.
                OutlinedTextField(
                    value = zeit,
                    // Höchstens fünf Zeichen für HH:MM
                    onValueChange = { zeit = it.take(5) },
                    label = { Text("Uhrzeit HH:MM") },
                    singleLine = true,
                )
                Text(
                    "Ein Nachtrag zählt ohne Sperrzeit und geht an Vitacare.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // A message stays visible until the next tap on save replaces it.
                fehler?.let { meldung ->
                    Text(meldung, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}

/*
 * Lets the user change or delete one drink entry. Save checks the typed amount and passes it to
 * the model in a coroutine. Delete first opens a second confirmation dialog and then asks the
 * model to remove the entry. Both dialogs share the same local state, and failures from either
 * path appear as one error line in the main dialog. The caller closes the dialog through fertig,
 * which runs only when the model call returns no message.
 */

// Dialog that changes the amount of a drink entry, with a confirmation dialog for deleting it.
@Composable
private fun AendernDialog(
    modell: TrinkModell,
    eintrag: TrinkStand.Eintrag,
    stand: TrinkStand,
    fertig: () -> Unit
) {
    // The scope is tied to this composition, so a running save or delete is cancelled when the
    // dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // The field starts with the current amount, for example 250 becomes "250", and remember keeps
    // user edits across recompositions.
    var mengeText by remember { mutableStateOf(eintrag.ml.toString()) }
    // A null value means no error line is shown.
    val fehlerZustand = remember { mutableStateOf<String?>(null) }
    var fehler by fehlerZustand
    var entfernenBestaetigen by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = fertig,
        title = { Text("${eintrag.name} von ${TrinkTexte.uhr(eintrag.zeit, stand.zeitzone)} Uhr ändern") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Because of the filter, pasting "1.5 l" gives "15". take(4) allows up to 9999, so
                // amounts above 5000 are still rejected at save time.
                OutlinedTextField(
                    value = mengeText,
                    onValueChange = {
                        // only digits, at most four of them
                        mengeText = it.filter { zeichen -> zeichen.isDigit() }.take(4)
                    },
                    label = { Text("Menge in ml") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                TextButton(
                    onClick = {
                        entfernenBestaetigen = true
                    }
                ) { Text("Eintrag löschen") }
                fehler?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val menge = mengeText.toIntOrNull()
                    if (menge == null || menge !in 1..5000) {
                        // Empty text gives null, "0" gives 0 and "6000" is out of range. All three
                        // show this message and nothing is saved.
                        fehler = "Die Menge muss zwischen 1 und 5000 ml liegen."
                    } else scope.launch { speichereAenderungMitMenge(modell, eintrag, menge, fertig, fehlerZustand) }
                }
            ) { Text("Speichern") }
        },
        dismissButton = { TextButton(onClick = fertig) { Text("Abbrechen") } }
    )
    // The confirmation dialog is drawn over the edit dialog, which stays composed underneath.
    if (entfernenBestaetigen) {
        AlertDialog(
            onDismissRequest = { entfernenBestaetigen = false },
            title = { Text("Eintrag löschen?") },
            text = { Text("${eintrag.name} mit ${eintrag.ml} ml wirklich löschen?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        entfernenBestaetigen = false
                        // The confirmation closes at once; a failure shows in the edit dialog's
                        // error line.
                        scope.launch { speichereHebeAuf(modell, eintrag, fertig, fehlerZustand) }
                    }
                ) { Text("Löschen") }
            },
            dismissButton = { TextButton(onClick = { entfernenBestaetigen = false }) { Text("Abbrechen") } }
        )
    }
}
