/*
 * Renders an Arztbesuch as a card inside Karte, with a row whose right end holds two chips that
 * forward taps to the caller's details and kalender callbacks.
 */
package de.valvolia.vitacare.ui.termine

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.valvolia.vitacare.daten.Arztbesuch
import de.valvolia.vitacare.ui.komponenten.Karte
import java.time.LocalDate

/**
 * Colours the selected state with the theme's primary and onPrimary; both chips below pass false,
 * so only the unselected look appears.
 */
@Composable
private fun Chip(text: String, gewaehlt: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = gewaehlt,
        onClick = onClick,
        label = { Text(text) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = MaterialTheme.colorScheme.primary,
            selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
        )
    )
}

@Composable
private fun TerminKarte(
    b: Arztbesuch,
    heute: LocalDate,
    details: () -> Unit,
    kalender: () -> Unit,
) = Karte {
    Row {
        // weight(1f) gives this column all width the chip row leaves, pushing the chips to the
        // right edge.
        Column(Modifier.weight(1f)) {
        }
        Row {
            Chip("Details", false, details)
            Chip("Kalender", false, kalender)
        }
    }
}
