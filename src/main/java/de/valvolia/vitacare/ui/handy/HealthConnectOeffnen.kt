package de.valvolia.vitacare.ui.handy

import android.content.Context

/** Liefert eine Aktion, die Health Connect öffnet. */
fun healthConnectOeffnen(context: Context): () -> Unit =
    { oeffneHealthConnect(context) }
