package de.valvolia.vitacare.daten

import java.math.BigDecimal
import java.time.Instant

/** Ein Sauerstoff-Stand im Verlauf: Durchfluss ab einem Zeitpunkt, mit optionaler Notiz. */
data class Sauerstoff(val ab: Instant, val literProMinute: BigDecimal, val notiz: String?)
