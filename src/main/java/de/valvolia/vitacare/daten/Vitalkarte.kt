package de.valvolia.vitacare.daten

import java.math.BigDecimal
import java.time.Instant

/** Eine Messart mit ihrem letzten Wert und dem Verlauf. */
data class Vitalkarte(
    val messart: Messart,
    val letzter: Messwert?,
    val verlauf: List<Pair<Instant, BigDecimal>>,
)
