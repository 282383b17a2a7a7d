/*
 * Renders two parts of a drink-tracking screen from a TrinkStand snapshot, coloured by a shared
 * Farben palette: a scrolling log of today's intakes and a footer with a status message and a hint
 * banner. Clock times, millilitre amounts and help texts are all formatted by TrinkTexte, with
 * times in the snapshot's own time zone. Both composables read their inputs fresh on each
 * recomposition and keep no state beyond the scroll position.
 */
package de.valvolia.vitacare.ui.trink

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.valvolia.vitacare.trink.TrinkModell
import de.valvolia.vitacare.trink.TrinkStand
import de.valvolia.vitacare.trink.TrinkTexte
import java.util.Locale

// Scrollable list of today's entries, newest first, at most 12.
@Composable
private fun Eintraege(stand: TrinkStand, farben: Farben, modifier: Modifier) {
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("Heute vermerkt", color = farben.leise, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // With no entries the placeholder appears under the heading and the loop below draws
        // nothing.
        if (stand.eintraege.isEmpty()) {
            Text("Heute noch nichts vermerkt.", color = farben.leise, fontSize = 20.sp)
        }
        // asReversed gives a reversed view without copying, so with 20 stored entries the rows
        // show entries 20 down to 9.
        stand.eintraege.asReversed().take(12).forEach { e ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The fixed 84 dp width keeps the colour markers and names aligned in one column
                // whatever the time text's length.
                Text(
                    TrinkTexte.uhr(e.zeit, stand.zeitzone),
                    modifier = Modifier.width(84.dp),
                    color = farben.schrift, fontSize = 26.sp, fontWeight = FontWeight.Bold
                )
                // The symbol check ignores case, so "cup" or "Cup" is orange and every other
                // symbol, including an empty one, is blue.
                Box(Modifier.size(14.dp).background(if (e.symbol.equals("CUP", true)) farben.orange else farben.blau, androidx.compose.foundation.shape.RoundedCornerShape(3.dp)))
                Text(
                    "${e.name} – ${TrinkTexte.ml(e.ml)}${if (e.geaendert) " (geändert)" else ""}",
                    color = farben.schrift, fontSize = 20.sp
                )
            }
        }
    }
}

@Composable
private fun Fusszeile(scope: ColumnScope, stand: TrinkStand, anzeige: TrinkModell.Anzeige, farben: Farben) {
    // Without an explicit hint, list the help text of each drink symbol once.
    val hinweis = stand.hinweis ?: stand.getraenke
        .distinctBy { it.symbol.uppercase(Locale.ROOT) }
        .joinToString("   ·   ") { TrinkTexte.hilfe(it) }
    // The status message is drawn only when anzeige carries one.
    anzeige.meldung?.let {
        Text(it, modifier = Modifier.padding(top = 8.dp), color = farben.leise, fontSize = 16.sp)
    }
    // Symbols are deduplicated in upper case, matching the case-insensitive colour check. With no
    // explicit hint and no drinks, the joined text is empty and the banner is skipped.
    if (hinweis.isNotBlank()) {
        Surface(Modifier.fillMaxWidth().padding(top = 12.dp), shape = RoundedCornerShape(12.dp), color = farben.leiste) {
            Text(hinweis, modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}
