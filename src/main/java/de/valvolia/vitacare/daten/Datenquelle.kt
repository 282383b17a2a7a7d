package de.valvolia.vitacare.daten

import java.time.Instant

/** Ein Anbieter von Messdaten und der Stand seiner Verbindung. */
data class Datenquelle(
    val anbieter: String,
    val verfuegbar: Boolean,
    val geplant: Boolean,
    val verbunden: Boolean,
    val status: String?,
    /** Zeitpunkt des letzten erfolgreichen Abrufs. */
    val zuletztErfolg: Instant?,
    val zuletzt: Instant?,
    val fehler: String?,
)
