package de.valvolia.vitacare.ui

/** Navigationsziele innerhalb eines Reiters. */
sealed interface Ziel {
    /**
     * Navigator reports Start whenever a tab's stack is empty, so it marks the tab's root page.
     */
    data object Start : Ziel
    data object Takt : Ziel
    data object Akku : Ziel
    data object Blutwerte : Ziel
    data object TrinkModus : Ziel
    data object Einstellungen : Ziel
    data object Profil : Ziel
    data object Erinnerungen : Ziel
    data object Arztbesuche : Ziel
    /**
     * Data classes compare by their fields, so two entries with the same id are equal, and a null
     * id is kept as a distinct value.
     */
    data class ArztbesuchBearbeiten(val id: String?) : Ziel
    data object Standort : Ziel
    /** Blutwertdetail für eine Kennziffer. */
    data class Blutwert(val code: String) : Ziel
    /** Geräte-Auswahl. */
    data object GeraetAuswahl : Ziel

    /** Detail-Ansicht des Geräts. */
    data object GeraetDetail : Ziel

    /** SpO₂-Detail. */
    data object Sauerstoff : Ziel

    /** Detail zum gewählten Vitalwert. */
    data class VitalDetail(val typ: String) : Ziel

    /** Manuelle Wert-Erfassung. */
    data class WertErfassen(val typ: String?) : Ziel

    /** Health-Connect-Anbindung. */
    data object HealthConnect : Ziel
}
