/*
 * Keeps a separate back stack of Ziel entries for each Reiter, along with the active Reiter. Both
 * live in Compose snapshot state, so screens reading them recompose on change. geh pushes onto the
 * active tab's stack. zurueck pops from it, and once it is empty returns to Übersicht. aktuell and
 * kannZurueck are derived on every read, never stored.
 */
package de.valvolia.vitacare.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Navigation mit je Reiter eigenem Rückstapel, damit der Zurück-Knopf innerhalb des Bereichs bleibt.
 */
class Navigator(start: Reiter = Reiter.UEBERSICHT) {
    var reiter by mutableStateOf(start)
        private set
    private val stapel: SnapshotStateMap<Reiter, List<Ziel>> = mutableStateMapOf()

    /**
     * A missing or empty stack both mean the tab's root page, reported as Ziel.Start.
     */
    val aktuell: Ziel get() = stapel[reiter]?.lastOrNull() ?: Ziel.Start
    /**
     * Only the Übersicht root has nowhere to go back to, which matches zurueck returning false
     * there.
     */
    val kannZurueck: Boolean get() = aktuell != Ziel.Start || reiter != Reiter.UEBERSICHT

    /** Reiterwahl: tippt man den aktiven Reiter erneut, zurück zu dessen Wurzel. */
    fun waehle(neu: Reiter) {
        // Switching tabs leaves the other tab's stack intact, so coming back resumes the deeper
        // page.
        if (neu == reiter) stapel[neu] = emptyList() else reiter = neu
    }

    /** Zum Reiter, dessen Wurzelseite sichtbar. */
    fun oeffne(neu: Reiter) {
        stapel[neu] = emptyList()
        reiter = neu
    }

    /** Eine Ebene tiefer im aktuellen Reiter. */
    fun geh(ziel: Ziel) {
        // Assigning a new list, rather than mutating one in place, is what lets the snapshot map
        // register the change.
        stapel[reiter] = (stapel[reiter] ?: emptyList()) + ziel
    }

    /** Eine Ebene zurück; auf dem Reiter-Wurzelbildschirm zur Übersicht. Gibt zurück, ob etwas geschah. */
    fun zurueck(): Boolean {
        val liste = stapel[reiter].orEmpty()
        if (liste.isNotEmpty()) {
            stapel[reiter] = liste.dropLast(1)
            return true
        }
        if (reiter != Reiter.UEBERSICHT) {
            // The stack of the tab being left is kept.
            reiter = Reiter.UEBERSICHT
            return true
        }
        return false
    }
}
