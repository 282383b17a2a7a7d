/*
 * Turns text lines, fed in order one at a time, into named events. The name and data build up in
 * instance state across calls, so each stream needs its own reader.
 */
package de.valvolia.vitacare.trink

/**
 * Liest ein Server Sent Events Protokoll. Zeilen beginnen mit event oder data,
 * eine Leerzeile schließt ein Ereignis ab, Zeilen mit Doppelpunkt vorn sind
 * Kommentare.
 */
class SseLeser {
    data class Ereignis(val name: String, val daten: String)

    private var name = "message"
    private val daten = StringBuilder()

    /** Nimmt eine Zeile entgegen. Liefert ein fertiges Ereignis, wenn die Zeile es abschließt. */
    fun zeile(zeile: String): Ereignis? {
        // A blank line with no data yields nothing and resets the name. An event line without any
        // data is therefore dropped.
        if (zeile.isEmpty()) {
            if (daten.isEmpty()) {
                name = "message"
                return null
            }
            val ereignis = Ereignis(name, daten.toString())
            name = "message"
            daten.setLength(0)
            return ereignis
        }
        if (zeile.startsWith(":")) return null
        val feldName = zeile.substringBefore(':')
        // A line without a colon counts as a field name with an empty value. Only one leading
        // space is stripped, so "data:  x" gives " x".
        val wert = if (zeile.contains(':')) zeile.substringAfter(':').removePrefix(" ") else ""
        // Fields other than event and data, such as id or retry, are ignored.
        when (feldName) {
            "event" -> name = wert
            "data" -> {
                // Several data lines in one event are joined with newlines.
                if (daten.isNotEmpty()) daten.append('\n')
                daten.append(wert)
            }
        }
        return null
    }
}
