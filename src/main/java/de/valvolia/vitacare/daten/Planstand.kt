package de.valvolia.vitacare.daten

import java.time.LocalDate

/** Ein Stand des Einnahmeplans, gueltig ab einem Datum. */
data class Planstand(val id: String, val gueltigAb: LocalDate, val medikamente: List<Medikament>)
