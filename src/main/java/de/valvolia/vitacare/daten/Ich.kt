package de.valvolia.vitacare.daten

/**
 * Der angemeldete Nutzer mit E-Mail und Name.
 */
data class Ich(val email: String, val name: String)
