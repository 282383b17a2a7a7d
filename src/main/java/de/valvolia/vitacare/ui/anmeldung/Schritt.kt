package de.valvolia.vitacare.ui.anmeldung

/** Welche Ansicht des Anmelde-Blocks gerade zu sehen ist. */
private enum class Schritt { ANMELDEN, REGISTRIEREN, VERGESSEN }
