package de.valvolia.vitacare.ui.handy

import android.content.Context

/** Liefert eine Aktion, die die App-Einstellungen öffnet. */
fun standortOeffneAppEinstellungen(context: Context): () -> Unit =
    { oeffneAppEinstellungen(context) }
