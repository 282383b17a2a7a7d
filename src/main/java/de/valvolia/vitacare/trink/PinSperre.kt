/*
 * Pure functions over an immutable Stand and a millisecond clock supplied by the caller. The
 * caller stores each returned Stand and passes it back in. The remaining minutes are rounded up,
 * so 60001 ms left shows as 2 minutes.
 */
package de.valvolia.vitacare.trink

/**
 * Die Sperre nach Fehlversuchen der Geräte PIN. Fünf Fehler sperren 15 Minuten.
 */
object PinSperre {
    const val VERSUCHE = 5
    const val DAUER_MS = 15 * 60_000L

    /**
     * Der bisherige Stand der Sperre. [fehler] ist die Zahl der Fehlversuche.
     * [bis] ist der Zeitpunkt, bis zu dem gesperrt ist, 0 wenn nicht.
     */
    data class Stand(val fehler: Int = 0, val bis: Long = 0)

    /** Wie viele Minuten gesperrt bleibt, aufgerundet, oder null, wenn nicht gesperrt. */
    fun minuten(s: Stand, jetzt: Long): Long? =
        if (s.bis > jetzt) (s.bis - jetzt + 59_999) / 60_000 else null

    /**
     * Was ein Fehlversuch bringt. Ist die Sperre abgelaufen, beginnt die Zählung
     * bei null. Der fünfte Fehler sperrt für 15 Minuten.
     */
    fun fehlversuch(s: Stand, jetzt: Long): Stand {
        // A bis of 0 means no lock has been set, so the count carries on. A bis at or before jetzt
        // means the lock has run out, so counting restarts.
        val vorher = if (s.bis in 1..jetzt) 0 else s.fehler
        val fehler = vorher + 1
        // Example: with fehler 4, the next failure returns Stand(0, jetzt + 900000). The lock
        // starts and the counter is cleared.
        return if (fehler >= VERSUCHE) Stand(fehler = 0, bis = jetzt + DAUER_MS) else Stand(fehler = fehler)
    }

    /** Was die App anzeigt, solange gesperrt ist. */
    fun meldung(minuten: Long): String =
        "Zu viele Fehlversuche. Bitte in $minuten ${if (minuten == 1L) "Minute" else "Minuten"} erneut versuchen."
}
