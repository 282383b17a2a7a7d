package de.valvolia.vitacare.ui.mehr

import de.valvolia.vitacare.daten.Messwert
import de.valvolia.vitacare.daten.Profil

/**
 * Konto- und Profilangaben samt der zuletzt erfassten Größe und des Gewichts.
 */
internal data class ProfilDaten(
    val email: String,
    val name: String,
    val profil: Profil,
    val groesse: Messwert?,
    val gewicht: Messwert?,
)
