/*
 * Defines fixed composable content as top-level values: button labels, a dialog title and a hint
 * row with a lock icon. Because each is a single value built once, every use shares the same
 * lambda instance.
 */
package de.valvolia.vitacare.ui.abgleich

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.valvolia.vitacare.ui.komponenten.Symbole

/**
 * Colored with the theme's error color so the label stands out as a destructive action.
 */
internal val rowEntfernen: @Composable RowScope.() -> Unit = {
    Text("Entfernen", color = MaterialTheme.colorScheme.error)
}
internal val rowAbbrechen: @Composable RowScope.() -> Unit = {
    Text("Abbrechen")
}
/**
 * Unlike the button labels, this has no RowScope or ColumnScope receiver, so it fits any plain ()
 * -> Unit slot.
 */
internal val textGeraetEntfernenTitel: @Composable () -> Unit = {
    Text("Gerät entfernen?")
}

// Hint card shown before Android's system pairing dialog opens
internal val columnKopplungHinweis: @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null contentDescription leaves the icon out of accessibility announcements, so only
        // the text beside it is read.
        Icon(
            imageVector = Symbole.schloss,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = "Nach „Weiter“ öffnet Android das offizielle Systemfenster für die Bluetooth-Kopplung.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
/**
 * Shows the same text as rowAbbrechen, but as a separate value, so changing one label leaves
 * the other unchanged.
 */
internal val rowAbbrechenKopplung: @Composable RowScope.() -> Unit = {
    Text("Abbrechen")
}
