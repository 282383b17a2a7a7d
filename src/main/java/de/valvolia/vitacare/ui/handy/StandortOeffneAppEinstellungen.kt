package de.valvolia.vitacare.ui.handy

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Liefert eine Aktion, die die App-Einstellungen öffnet. */
fun standortOeffneAppEinstellungen(context: Context): () -> Unit =
    { oeffneAppEinstellungen(context) }

/** Die Systemseite dieser App, etwa für „Immer erlauben“ beim Standort. */
private fun oeffneAppEinstellungen(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
    )
}
