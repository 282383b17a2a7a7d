/*
 * Opens the given address in an external viewer app.
 */
package de.valvolia.vitacare

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Öffnet Impressum und Datenschutzerklärung im Browser. */
object Rechtliches {

    const val IMPRESSUM = "https://anbieter.example/impressum"
    const val DATENSCHUTZ = "https://anbieter.example/datenschutz/vitacare"

    fun oeffne(context: Context, adresse: String) {
        // If no installed app can open the address, the exception is swallowed and nothing is
        // shown.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(adresse)))
        } catch (_: ActivityNotFoundException) {
            // Ohne Browser nichts zu tun.
        }
    }
}
