package de.valvolia.vitacare.ui.handy

import android.content.Context
import de.valvolia.vitacare.daten.AkkuMeldung

/** Startet sofort einen Lauf der Akku-Meldung und liefert dessen Ergebnis. */
suspend fun akkuLauf(context: Context) = AkkuMeldung.lauf(context, true)
