/*
 * Posts notifications about transferred measurements and about a lapsed sign-in. Both public
 * functions first ask manager for the NotificationManager. It returns null, so nothing is posted,
 * when notification permission is missing; otherwise it ensures the channel exists. Both
 * notifications open MainActivity on tap and clear themselves. Fixed ids 1 and 2 make each new
 * notification replace the previous one of its kind.
 */
package de.valvolia.vitacare

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.app.NotificationCompat

/** Mitteilungen über übertragene Messungen und eine verfallene Anmeldung. */
object Mitteilung {

    private const val KANAL = "nachtmessungen"

    private fun manager(context: Context): NotificationManager? {
        if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return null
        val manager = context.getSystemService(NotificationManager::class.java)
        // Runs before every post so the channel surely exists; repeating it with the same id does
        // not add a second channel.
        manager.createNotificationChannel(
            NotificationChannel(KANAL, "Messungen", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "Wenn eine Messung an Vitacare übertragen wurde" }
        )
        return manager
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means both notifications share one PendingIntent,
     * refreshed on each call.
     */
    private fun oeffneApp(context: Context): PendingIntent = PendingIntent.getActivity(
        context, 0,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * naechte must not be empty, since last() throws on an empty list; the big text shows every
     * entry, one per line.
     */
    fun neueNaechte(context: Context, naechte: List<String>) {
        val manager = manager(context) ?: return
        // For example, three entries give "3 Messungen übertragen", and one gives the singular
        // title.
        val titel = if (naechte.size == 1) "Messung übertragen" else "${naechte.size} Messungen übertragen"
        val mitteilung = NotificationCompat.Builder(context, KANAL)
            .setSmallIcon(R.drawable.ic_mitteilung)
            .setContentTitle(titel)
            .setContentText(naechte.last())
            .setStyle(NotificationCompat.BigTextStyle().bigText(naechte.joinToString("\n")))
            .setContentIntent(oeffneApp(context))
            .setAutoCancel(true)
            .build()
        manager.notify(1, mitteilung)
    }

    fun abgemeldet(context: Context) {
        val manager = manager(context) ?: return
        val mitteilung = NotificationCompat.Builder(context, KANAL)
            .setSmallIcon(R.drawable.ic_mitteilung)
            .setContentTitle("Vitacare-App abgemeldet")
            .setContentText("Messungen werden nicht mehr übertragen. Zum Fortsetzen neu anmelden.")
            .setContentIntent(oeffneApp(context))
            .setAutoCancel(true)
            .build()
        // Id 2 keeps this apart from the measurement notification with id 1, so both can show at
        // once.
        manager.notify(2, mitteilung)
    }
}
