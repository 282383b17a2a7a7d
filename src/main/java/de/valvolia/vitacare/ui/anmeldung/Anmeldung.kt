/*
 * Draws the sign-in area of the app as a small state machine with three steps: signing in,
 * creating an account and requesting a password reset link. AnmeldungsBereich holds the current
 * step and the typed e-mail address and swaps in one of three private screens. Each screen keeps
 * its own input and error state and runs its *Ablauf helper in a coroutine. Sign-in and
 * registration go through daten.Sitzung before calling onAngemeldet. The reset screen only sends a
 * request and returns to sign-in.
 */
package de.valvolia.vitacare.ui.anmeldung

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.R
import de.valvolia.vitacare.Speicher
import de.valvolia.vitacare.ui.komponenten.Feld
import de.valvolia.vitacare.ui.komponenten.Hauptknopf
import de.valvolia.vitacare.ui.komponenten.Hinweis
import de.valvolia.vitacare.ui.komponenten.RechtlicheVerweise
import de.valvolia.vitacare.ui.komponenten.Symbole
import de.valvolia.vitacare.ui.komponenten.Ton
import de.valvolia.vitacare.ui.komponenten.Verweis
import kotlinx.coroutines.launch

/**
 * Der Anmeldungsbereich: Anmelden, Konto erstellen und - von der
 * Anmeldemaske aus erreichbar - Passwort vergessen.
 */
@Composable
fun AnmeldungsBereich(onAngemeldet: () -> Unit) {
    // Every step change replaces the whole screen in the when below. Any state a step screen
    // remembers itself, such as the password or an error, is dropped when that screen leaves the
    // composition and starts empty on return.
    val schritt = remember { mutableStateOf(Schritt.ANMELDEN) }
    // The address lives here, not inside Anmelden, so it survives a trip to another step and can
    // seed the reset form.
    val email = remember { mutableStateOf("") }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Exactly one step is composed at a time. The callbacks passed down only set schritt,
            // which triggers the swap on the next recomposition.
            when (schritt.value) {
                Schritt.ANMELDEN -> Anmelden(
                    email = email.value,
                    setzeEmail = { email.value = it },
                    onAngemeldet = onAngemeldet,
                    kontoErstellen = { schritt.value = Schritt.REGISTRIEREN },
                    vergessen = { schritt.value = Schritt.VERGESSEN },
                )
                Schritt.REGISTRIEREN -> KontoErstellen(
                    onAngemeldet = onAngemeldet,
                    zurAnmeldung = { schritt.value = Schritt.ANMELDEN },
                )
                // The reset screen receives the address as a plain value. It copies it into its
                // own state, so edits made there never flow back into the sign-in field.
                Schritt.VERGESSEN -> PasswortVergessen(
                    vorbelegt = email.value,
                    zurAnmeldung = {
                        schritt.value = Schritt.ANMELDEN
                    },
                )
            }
        }
    }
}

/**
 * gross picks the larger logo and headline style and adds the subtitle line. The sign-in screen
 * uses the large form, the other two the compact one.
 */
@Composable
private fun Wortmarke(gross: Boolean) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.marke),
                contentDescription = null,
                modifier = Modifier.size(if (gross) 56.dp else 44.dp),
            )
            Spacer(Modifier.width(14.dp))
            Text(
                "Resq1 Vitacare",
                style = if (gross) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.titleLarge,
            )
        }
        if (gross) {
            Spacer(Modifier.height(6.dp))
            Text(
                "ANDROID-BEGLEIT-APP",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun Anmelden(
    email: String,
    setzeEmail: (String) -> Unit,
    onAngemeldet: () -> Unit,
    kontoErstellen: () -> Unit,
    vergessen: () -> Unit,
) {
    // The context is captured during composition because the click lambda and coroutine below need
    // it for anmeldenAblauf and Speicher.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // loading is passed to the button as laedt while a request runs and is reset by the Ablauf.
    val loading = remember { mutableStateOf(false) }

    Spacer(Modifier.height(8.dp))
    Wortmarke(gross = true)
    Spacer(Modifier.height(8.dp))
    Text("Anmelden", style = MaterialTheme.typography.headlineMedium)
    Text(
        "Melde dich mit deinem Vitacare-Konto an, um Werte, Medikamente und Termine auf dem Handy zu sehen und dein Pulsoximeter abzugleichen.",
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Feld(
        "E-Mail-Adresse",
        email,
        setzeEmail,
        tastatur = KeyboardType.Email,
        hinweis = "name@beispiel.de",
    )
    Feld(
        "Passwort",
        password.value,
        { password.value = it },
        maskiert = true,
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        Verweis("Passwort vergessen?", vergessen)
    }

    // The error box appears only while error holds text. It is cleared at the start of every new
    // attempt.
    error.value?.let { Hinweis(it, symbol = Symbole.warnung, ton = Ton.FEHLER) }

    // bereit needs a non-blank address and a non-empty password. For example, an address of only
    // spaces keeps it false, while a password of one space counts.
    Hauptknopf(
        beschriftung = "Anmelden",
        bereit = email.isNotBlank() && password.value.isNotEmpty(),
        laedt = loading.value,
    ) {
        // These two assignments run synchronously in the click handler, before the coroutine
        // starts. The old error therefore disappears at once.
        loading.value = true
        error.value = null
        scope.launch { anmeldenAblauf(context, email, password, error, loading, onAngemeldet) }
    }

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Noch kein Konto?", style = MaterialTheme.typography.bodyLarge)
        Verweis("Konto erstellen", kontoErstellen)
    }

    // Only a leading https scheme is stripped from the stored server address. An address with any
    // other form is shown unchanged.
    Hinweis(
        "Anmeldung und Abgleich laufen verschlüsselt über ${Speicher.server(context).removePrefix("https://")}.",
        symbol = Symbole.schild,
    )

    RechtlicheVerweise()
}

@Composable
private fun PasswortVergessen(vorbelegt: String, zurAnmeldung: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Mit der bereits in der Anmeldemaske eingegebenen Adresse vorbelegt.
    val email = remember { mutableStateOf(vorbelegt) }
    val error = remember { mutableStateOf<String?>(null) }
    // gesendet switches the screen from the form to the confirmation text. It is set only after
    // the request returned without an exception.
    val gesendet = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }

    Wortmarke(gross = false)
    Text("Passwort vergessen", style = MaterialTheme.typography.headlineMedium)

    // The early return ends this composable after the confirmation, so the form, error box and
    // back link are not drawn in that state.
    if (gesendet.value) {
        Hinweis(
            "Wenn es ein Konto mit dieser Adresse gibt, ist eine E-Mail mit dem Link unterwegs. Er gilt eine Stunde und nur einmal.",
            symbol = Symbole.mail,
            ton = Ton.ERFOLG,
        )
        Text(
            "Öffne den Link und lege im Browser ein neues Passwort fest. Danach meldest du dich hier damit an. Keine Mail da? Sieh im Spam-Ordner nach.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The confirmation's button calls the same zurAnmeldung callback as the back link, which
        // sets the parent's step back to sign-in.
        Hauptknopf("Zur Anmeldung", onClick = zurAnmeldung)
        return
    }

    Text(
        "Gib die E-Mail-Adresse deines Kontos ein. Wir schicken dir einen Link, mit dem du ein neues Passwort festlegst.",
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Feld(
        "E-Mail-Adresse", email.value, { email.value = it },
        tastatur = KeyboardType.Email, hinweis = "name@beispiel.de",
    )
    error.value?.let { Hinweis(it, symbol = Symbole.warnung, ton = Ton.FEHLER) }

    // The only check is that the text contains an @ somewhere. For example, "a@" enables the
    // button and leaves any deeper validation to the request.
    Hauptknopf(
        beschriftung = "Link anfordern",
        symbol = Symbole.mail,
        bereit = "@" in email.value,
        laedt = loading.value,
    ) {
        loading.value = true
        error.value = null
        scope.launch { passwortVergessenAblauf(context, email, gesendet, error, loading) }
    }

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) { Verweis("Zurück zur Anmeldung", zurAnmeldung) }

    RechtlicheVerweise()
}

@Composable
private fun KontoErstellen(onAngemeldet: () -> Unit, zurAnmeldung: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val passwortWiederholung = remember { mutableStateOf("") }
    // The map is keyed by the field names displayName, email and password used in the lookups
    // below. A missing key yields null, which means no error for that field.
    val fehlermeldungen = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val serverFehler = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }

    Wortmarke(gross = false)
    Text("Konto erstellen", style = MaterialTheme.typography.headlineMedium)
    Text(
        "Erstelle ein neues Vitacare-Konto für die persönliche Dokumentation deiner Gesundheitsdaten.",
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Feld(
        "Anzeigename", name.value, { name.value = it },
        hinweis = "Martin Mustermann", fehler = fehlermeldungen.value["displayName"],
    )
    Feld(
        "E-Mail-Adresse", email.value, { email.value = it },
        tastatur = KeyboardType.Email, hinweis = "name@beispiel.de",
        fehler = fehlermeldungen.value["email"],
    )
    Feld(
        "Passwort", password.value, { password.value = it },
        hilfe = "Mindestens 12 Zeichen",
        fehler = fehlermeldungen.value["password"],
        maskiert = true,
    )
    // The mismatch message is computed on every recomposition from both values. It appears only
    // once the repeat field is non-empty and differs, so an untouched field shows no error.
    Feld(
        "Passwort wiederholen", passwortWiederholung.value, { passwortWiederholung.value = it },
        fehler = if (passwortWiederholung.value.isNotEmpty() && passwortWiederholung.value != password.value)
            "Die Passwörter stimmen nicht überein." else null,
        maskiert = true,
    )

    serverFehler.value?.let { Hinweis(it, symbol = Symbole.warnung, ton = Ton.FEHLER) }

    // Registering requires a non-blank name and e-mail and a password of at least 12 characters,
    // matching the hint on the password field. For example, an 11-character password or a
    // differing repetition keeps bereit false.
    Hauptknopf(
        beschriftung = "Registrieren",
        bereit = name.value.isNotBlank() && email.value.isNotBlank() &&
            password.value.length >= 12 && password.value == passwortWiederholung.value,
        laedt = loading.value,
    ) {
        // Both the general error and all field errors are cleared before the request, so only the
        // outcome of this attempt is shown.
        loading.value = true
        serverFehler.value = null
        fehlermeldungen.value = emptyMap()
        scope.launch {
            kontoErstellenAblauf(context, onAngemeldet, name, email, password, fehlermeldungen, serverFehler, loading)
        }
    }

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) { Verweis("Bereits registriert? Zur Anmeldung", zurAnmeldung) }

    RechtlicheVerweise()
}
