/*
 * Maps the backend's channel and source codes to a fixed set of origins. Each origin carries a
 * measurement-type label, a short name, an ARGB colour and whether the value covers a span of time
 * rather than a single moment.
 */
package de.valvolia.vitacare.daten

/**
 * Woher ein Wert stammt: Code, lesbare Namen, Farbe der Kanalfamilie und ob
 * über eine Zeitspanne gemessen wurde.
 */
enum class Kanal(
    val code: String,
    /** Name mit der Art der Messung. */
    val titel: String,
    /** Kurzer Kanalname. */
    val kurz: String,
    /** Farbe der Kanalfamilie (ARGB). */
    val farbe: Long,
    /** Über eine Zeitspanne gemessen? */
    val dauer: Boolean
) {
    /**
     * Only this entry and VIATOM_RECORDING set dauer. Both Withings entries share the short name,
     * so kurz alone cannot tell them apart.
     */
    WITHINGS_WATCH("WITHINGS_WATCH", "Withings · Dauermessung", "Withings", 0xFF15AABF, true),
    WITHINGS("WITHINGS", "Withings · Einzelmessung", "Withings", 0xFFFD7E14, false),
    VIATOM_RECORDING("VIATOM_RECORDING", "Pulsoximeter · Aufzeichnung", "Pulsoximeter", 0xFF7950F2, true),
    VIATOM("VIATOM", "Pulsoximeter · Einzelmessung", "Pulsoximeter", 0xFF74B816, false),
    MANUAL("MANUAL", "Von Hand", "Von Hand", 0xFF868E96, false),
    HEALTH_CONNECT("HEALTH_CONNECT", "Health Connect", "Health Connect", 0xFF40C057, false),
    HEALTHKIT("HEALTHKIT", "Apple Health", "Apple Health", 0xFFE64980, false);

    /**
     * Matching is exact and case-sensitive: von("WITHINGS", "VIATOM") gives WITHINGS, von(null,
     * "HEALTHKIT") gives HEALTHKIT, and von("withings") gives MANUAL.
     */
    companion object {
        /**
         * Sucht den Kanal zuerst über `kanal`, dann über `quelle`; ohne Treffer
         * gilt der Wert als von Hand erfasst.
         */
        fun von(kanal: String?, quelle: String? = null): Kanal =
            entries.firstOrNull { it.code == kanal } ?: entries.firstOrNull { it.code == quelle } ?: MANUAL
    }
}
