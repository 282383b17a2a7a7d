/*
 * Daily time window where von is inclusive and bis is exclusive, read from the voice settings with
 * 21:00 to 07:00 as the fallback.
 */
package de.valvolia.vitacare.trink

import java.time.LocalTime
import org.json.JSONObject

/**
 * Das Nachtfenster der Stimme aus den Einstellungen. Ein Bereich über
 * Mitternacht, etwa 21:00 bis 07:00, ist möglich.
 */
data class Nachtfenster(val von: LocalTime, val bis: LocalTime) {

    /** Liegt die Zeit im Fenster? */
    fun enthaelt(zeit: LocalTime): Boolean = if (von <= bis) {
        // For example, 08:00 to 17:00 contains 08:00 but not 17:00. If von equals bis, this branch
        // makes the window empty.
        zeit >= von && zeit < bis
    } else {
        // Über Mitternacht: ab von oder vor bis.
        zeit >= von || zeit < bis
    }

    companion object {
        val VORGABE = Nachtfenster(LocalTime.of(21, 0), LocalTime.of(7, 0))

        /** Liest die Grenzen aus den Einstellungen, bei fehlenden oder kaputten Werten die Vorgabe. */
        fun aus(einstellungen: JSONObject?): Nachtfenster {
            val stimme = einstellungen?.optJSONObject("voice") ?: return VORGABE
            // isNull is true both for a missing key and for JSON null.
            if (stimme.isNull("nightStart") || stimme.isNull("nightEnd")) return VORGABE
            // Text that LocalTime.parse rejects, such as "25:00", falls back to the default
            // instead of throwing.
            return runCatching {
                Nachtfenster(
                    LocalTime.parse(stimme.getString("nightStart")),
                    LocalTime.parse(stimme.getString("nightEnd")),
                )
            }.getOrDefault(VORGABE)
        }
    }
}
