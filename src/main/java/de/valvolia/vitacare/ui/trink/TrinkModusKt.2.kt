/*
 * Provides small building blocks for the drinking-mode screen: the buttons and hint line of the
 * dialog that deletes a logged entry, one-line state setters and a getter, and entry points that
 * forward to each screen composable with a given Composer and flags. Deletion takes two steps. The
 * confirm button first clears loeschenFragen, then runs modell.loeschen on the supplied scope.
 * That call either closes the dialog through abzeichen or stores the returned message in fehler.
 * The setters only assign to a MutableState, so composables reading that state recompose.
 */
package de.valvolia.vitacare.ui.trink

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.updateChangedFlags
import de.valvolia.vitacare.trink.TrinkModell
import de.valvolia.vitacare.trink.TrinkStand
import de.valvolia.vitacare.trink.TrinkTexte
import androidx.compose.ui.Modifier
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun aendernDialogAbbrechenButton(abzeichen: () -> Unit) {
    // Closes the whole dialog through abzeichen without touching any state.
    TextButton(onClick = abzeichen) {
        Text("Abbrechen")
    }
}

@Composable
private fun aendernDialogHinweis(eintrag: TrinkStand.Eintrag) {
    // Names the entry and its amount, formatted by TrinkTexte.ml, as no longer counting once it is
    // deleted.
    Text(eintrag.name + " – " + TrinkTexte.ml(eintrag.ml) + " zählt danach nicht mehr.")
}

@Composable
private fun aendernDialogBestaetigenButton(
    scope: CoroutineScope,
    modell: TrinkModell,
    eintrag: TrinkStand.Eintrag,
    abzeichen: () -> Unit,
    loeschenFragen: MutableState<Boolean>,
    fehler: MutableState<String?>
) {
    // The lambda is rebuilt only when scope, modell, eintrag or abzeichen changes, so
    // recompositions hand TextButton the same onClick.
    val bestaetigen = remember(scope, modell, eintrag, abzeichen) {
        {
            // Cleared before the coroutine starts, so the confirmation closes at once while the
            // deletion is still running.
            loeschenFragen.value = false
            scope.launch {
                // A null result means success and closes the dialog; any other value is kept in
                // fehler and the dialog stays open.
                val meldung = modell.loeschen(eintrag)
                if (meldung == null) abzeichen() else fehler.value = meldung
            }
            // Makes the block return Unit instead of the Job from launch, so the remembered value
            // has type () -> Unit and fits onClick.
            Unit
        }
    }
    TextButton(onClick = bestaetigen) {
        Text("Löschen")
    }
}

@Composable
private fun aendernDialogLoeschenAbbrechenButton(loeschenFragen: MutableState<Boolean>) {
    // Remembered without keys, so it is created once and keeps the loeschenFragen passed on the
    // first composition.
    val abbrechen = remember {
        { loeschenFragen.value = false }
    }
    TextButton(onClick = abbrechen) {
        Text("Abbrechen")
    }
}

private fun trinkModusBildschirmAnzeige(state: State<TrinkModell.Anzeige>): TrinkModell.Anzeige {
    // Reading value during composition subscribes the caller, so a new Anzeige triggers
    // recomposition.
    return state.value
}

private fun trinkModusBildschirmSetJetzt(state: MutableState<Instant>, jetzt: Instant) {
    // Like the other setters here, this only assigns; the snapshot write is what makes readers of
    // the state recompose.
    state.value = jetzt
}

private fun trinkModusBildschirmSetFreigabe(state: MutableState<TrinkModell.Freigabe>, freigabe: TrinkModell.Freigabe) {
    state.value = freigabe
}

fun pinDialogSetText(state: MutableState<String>, s: String) {
    state.value = s
}

fun pinDialogSetText2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun verwaltungSetGetraenk(state: MutableState<TrinkStand.Getraenk>, getraenk: TrinkStand.Getraenk) {
    state.value = getraenk
}

private fun verwaltungSetEintrag(state: MutableState<TrinkStand.Eintrag>, eintrag: TrinkStand.Eintrag) {
    state.value = eintrag
}

private fun nachtragDialogSetText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun nachtragDialogSetText2(state: MutableState<String>, s: String) {
    state.value = s
}

fun nachtragDialogSetText3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun aendernDialogSetText(state: MutableState<String>, s: String) {
    state.value = s
}

fun aendernDialogSetText2(state: MutableState<String>, s: String) {
    state.value = s
}

// Neustart-Einstiege: rufen die Bildschirmteile mit markiertem Änderungsflag erneut auf.
fun aendernDialogForward(modell: TrinkModell, eintrag: TrinkStand.Eintrag, stand: TrinkStand, abzeichen: () -> Unit, i: Int, composer: Composer, i1: Int) {
    // Each forwarder ORs 1 into i before updateChangedFlags, setting bit 0 while keeping the other
    // bits; for example i = 6 becomes 7 and i = 7 stays 7. The trailing i1 is passed on nowhere.
    AendernDialog(modell, eintrag, stand, abzeichen, composer, updateChangedFlags(i or 1))
}

fun beendenFragenForward(modus: () -> Unit, beenden: () -> Unit, i: Int, composer: Composer, i1: Int) {
    BeendenFragen(modus, beenden, composer, updateChangedFlags(i or 1))
}

fun eintraegeForward(stand: TrinkStand, farben: Farben, modifier: Modifier, i: Int, composer: Composer, i1: Int) {
    Eintraege(stand, farben, modifier, composer, updateChangedFlags(i or 1))
}

fun fusszeileForward(scope: ColumnScope, stand: TrinkStand, anzeige: TrinkModell.Anzeige, farben: Farben, i: Int, composer: Composer, i1: Int) {
    Fusszeile(scope, stand, anzeige, farben, composer, updateChangedFlags(i or 1))
}

fun glasForward(stand: TrinkStand, farben: Farben, i: Int, composer: Composer, i1: Int) {
    Glas(stand, farben, composer, updateChangedFlags(i or 1))
}

fun inhaltForward(stand: TrinkStand, anzeige: TrinkModell.Anzeige, jetzt: Instant, farben: Farben, i: Int, composer: Composer, i1: Int) {
    Inhalt(stand, anzeige, jetzt, farben, composer, updateChangedFlags(i or 1))
}

fun kopfzeileForward(stand: TrinkStand, anzeige: TrinkModell.Anzeige, farben: Farben, i: Int, composer: Composer, i1: Int) {
    Kopfzeile(stand, anzeige, farben, composer, updateChangedFlags(i or 1))
}

fun nachtragDialogForward(modell: TrinkModell, vorgabe: TrinkStand.Getraenk, stand: TrinkStand, abzeichen: () -> Unit, i: Int, composer: Composer, i1: Int) {
    NachtragDialog(modell, vorgabe, stand, abzeichen, composer, updateChangedFlags(i or 1))
}

fun nurBeendenForward(aktiv: Boolean, aktivieren: () -> Unit, beenden: () -> Unit, i: Int, composer: Composer, i1: Int) {
    NurBeenden(aktiv, aktivieren, beenden, composer, updateChangedFlags(i or 1))
}

fun pinDialogForward(modell: TrinkModell, schliessen: () -> Unit, PIN: (TrinkModell.Freigabe) -> Unit, i: Int, composer: Composer, i1: Int) {
    PinDialog(modell, schliessen, PIN, composer, updateChangedFlags(i or 1))
}

fun standForward(stand: TrinkStand, jetzt: Instant, farben: Farben, modifier: Modifier, i: Int, composer: Composer, i1: Int) {
    Stand(stand, jetzt, farben, modifier, composer, updateChangedFlags(i or 1))
}

fun trinkModusBildschirmForward(modell: TrinkModell, beenden: () -> Unit, i: Int, composer: Composer, i1: Int) {
    TrinkModusBildschirm(modell, beenden, composer, updateChangedFlags(i or 1))
}

fun verwaltungForward(modell: TrinkModell, stand: TrinkStand, geloescht: () -> Unit, geaendert: () -> Unit, i: Int, composer: Composer, i1: Int) {
    Verwaltung(modell, stand, geloescht, geaendert, composer, updateChangedFlags(i or 1))
}

// Wirft eine beliebige Ausnahme ohne Deklaration weiter.
@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // Generic types are erased, so the cast to T is not checked at runtime. Any Throwable, checked
    // or not, is thrown unchanged, and the declared RuntimeException is never actually returned.
    throw thrown as T
}
