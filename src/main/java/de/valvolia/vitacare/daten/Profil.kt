package de.valvolia.vitacare.daten

import java.time.LocalDate

/** Geburtsdatum und Geschlecht, beide optional. */
data class Profil(val geburtsdatum: LocalDate?, val geschlecht: String?)
