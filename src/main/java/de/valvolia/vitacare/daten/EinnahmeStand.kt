/*
 * Lists the five states an intake can take, from open to missed.
 */
package de.valvolia.vitacare.daten

/** Stand einer Einnahme. */
enum class EinnahmeStand {
    OFFEN,

    UEBERFAELLIG,

    GENOMMEN,

    AUSGELASSEN,

    VERSAEUMT,
}
