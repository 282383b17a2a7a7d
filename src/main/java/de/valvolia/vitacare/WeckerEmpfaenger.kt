/*
 * Receives the alarm broadcast. When both key and device are stored, it re-arms the next alarm
 * before anything else. It then starts the sync service with a wake lock, unless Abgleich reports
 * a recent run.
 */
package de.valvolia.vitacare

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Hier kommt der Wecker an.
 *
 * Stellt den nächsten Weckruf und startet den Abgleich-Dienst, sofern das
 * Gerät angemeldet ist.
 */
class WeckerEmpfaenger : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Abgemeldet: nichts zu tun.
        if (Speicher.schluessel(context) == null || Speicher.geraet(context) == null) return

        // Den nächsten stellen wir sofort. Wer erst am Ende plant, verliert den
        // Weckruf, wenn der Abgleich an einem Fehler hochgeht.
        Wecker.stelle(context)

        // Lief der Abgleich gerade erst, nicht noch einmal starten.
        if (Abgleich.kuerzlichGelaufen(context)) return

        // Taken before the service start so the device cannot sleep in between. The lock ends
        // after three minutes on its own.
        Wecker.halteWach(context)
        AbgleichDienst.starte(context, Protokoll.WECKER)
    }
}
