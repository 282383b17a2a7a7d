package de.valvolia.vitacare.ui.anmeldung

/** Welche Ansicht des Anmelde-Blocks gerade zu sehen ist. */
internal enum class Schritt { ANMELDEN, REGISTRIEREN, VERGESSEN }
