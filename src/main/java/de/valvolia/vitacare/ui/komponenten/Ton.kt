/*
 * Five fixed tones for UI components: success, warning, error, neutral and accent.
 */
package de.valvolia.vitacare.ui.komponenten

enum class Ton { ERFOLG, WARNUNG, FEHLER, NEUTRAL, AKZENT }
