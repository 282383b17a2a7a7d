package de.valvolia.vitacare.ui.theme

/**
 * App color scheme. [SYSTEM] follows the device light/dark setting, [HELL] and
 * [DUNKEL] force one explicitly (stored by name in settings).
 */
enum class Farbschema { SYSTEM, HELL, DUNKEL }
