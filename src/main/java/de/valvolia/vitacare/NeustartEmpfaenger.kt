/*
 * After a boot or an app update, reports Einnahmen and then, only if Speicher holds both
 * schluessel and geraet, calls Wecker.stelle with 60_000L.
 */
package de.valvolia.vitacare

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Nach Neustart und Aktualisierung wird der Wecker neu gestellt. */
class NeustartEmpfaenger : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // runCatching keeps a failing melde from stopping the re-arm below.
                runCatching { Einnahmen.melde(context) }
                if (Speicher.schluessel(context) != null && Speicher.geraet(context) != null) {
                    Wecker.log("Wecker neu gestellt nach ${intent.action}")
                    Wecker.stelle(context, 60_000L)
                }
            }
        }
    }
}
