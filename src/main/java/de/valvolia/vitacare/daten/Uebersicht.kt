package de.valvolia.vitacare.daten

/** Bündelt Vitalkarten, fällige Einnahmen und Datenquellen für die Übersicht. */
data class Uebersicht(
    val vitalwerte: List<Vitalkarte>,
    val faellig: List<Einnahme>,
    val quellen: List<Datenquelle>,
)
