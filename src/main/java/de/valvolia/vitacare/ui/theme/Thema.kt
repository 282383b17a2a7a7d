/*
 * Builds the app's Material 3 theme from a Farbschema. VitacareThema reduces the scheme to a
 * single dark flag, and that flag picks one of two color schemes, one of two Zusatzfarben sets and
 * the system bar icon style. The Zusatzfarben set is published through LocalZusatzfarben and read
 * back through zusatz, so status colors always follow the same flag as the MaterialTheme colors.
 * Typography and shapes are fixed and shared by both modes.
 */
package de.valvolia.vitacare.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

// ── Named palette ──────────────────────────────

private val CYAN_9 = Color(0xFF0B7285)
private val CYAN_6 = Color(0xFF15AABF)

/**
 * Light scheme, used exactly when the dark flag is false; roles not set here keep the
 * lightColorScheme baseline defaults.
 */
private val Hell = lightColorScheme(
    primary = CYAN_9,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE3FAFC),
    onPrimaryContainer = CYAN_9,
    secondary = CYAN_9,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE3FAFC),
    onSecondaryContainer = CYAN_9,
    background = Color(0xFFF4F7F8),
    onBackground = Color(0xFF1D1D1F),
    surface = Color.White,
    onSurface = Color(0xFF1D1D1F),
    surfaceVariant = Color(0xFFF1F3F5),
    onSurfaceVariant = Color(0xFF495057),
    surfaceContainerLow = Color.White,
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color(0xFFF8F9FA),
    surfaceContainerHighest = Color(0xFFF1F3F5),
    outline = Color(0xFFCED4DA),
    outlineVariant = Color(0xFFDEE2E6),
    error = Color(0xFFC92A2A),
    onError = Color.White,
    errorContainer = Color(0xFFFFF5F5),
    onErrorContainer = Color(0xFFC92A2A),
)

private val Dunkel = darkColorScheme(
    primary = CYAN_6,
    onPrimary = Color(0xFF141414),
    primaryContainer = Color(0xFF193A40),
    onPrimaryContainer = Color(0xFF99E9F2),
    secondary = CYAN_6,
    onSecondary = Color(0xFF141414),
    secondaryContainer = Color(0xFF193A40),
    onSecondaryContainer = Color(0xFF99E9F2),
    background = Color(0xFF1A1B1E),
    onBackground = Color(0xFFC9C9C9),
    surface = Color(0xFF242424),
    onSurface = Color(0xFFC9C9C9),
    surfaceVariant = Color(0xFF2E2E2E),
    onSurfaceVariant = Color(0xFFB8B8B8),
    surfaceContainerLow = Color(0xFF242424),
    surfaceContainer = Color(0xFF242424),
    surfaceContainerHigh = Color(0xFF2E2E2E),
    surfaceContainerHighest = Color(0xFF373737),
    outline = Color(0xFF5C5F66),
    outlineVariant = Color(0xFF424242),
    error = Color(0xFFFF8787),
    onError = Color(0xFF141414),
    errorContainer = Color(0xFF3B1F1F),
    onErrorContainer = Color(0xFFFFC9C9),
)

// ── Semantic status colors ─────────────────

/**
 * Status colors for light mode, provided together with Hell so both switch on the same flag.
 */
private val ZusatzHell = Zusatzfarben(
    erfolg = Color(0xFF1A7F37), erfolgFlaeche = Color(0xFFEBFBEE),
    warnung = Color(0xFFD9480F), warnungFlaeche = Color(0xFFFFF4E6),
    fehlerFlaeche = Color(0xFFFFF5F5), hinweisFlaeche = Color(0xFFE3FAFC),
    gedaempft = Color(0xFF495057), kontur = Color(0xFFDEE2E6),
)

private val ZusatzDunkel = Zusatzfarben(
    erfolg = Color(0xFF69DB7C), erfolgFlaeche = Color(0xFF1E3524),
    warnung = Color(0xFFFFA94D), warnungFlaeche = Color(0xFF3A2A17),
    fehlerFlaeche = Color(0xFF3B1F1F), hinweisFlaeche = Color(0xFF193A40),
    gedaempft = Color(0xFFB8B8B8), kontur = Color(0xFF424242),
)

/**
 * Fallback used only where no provider sits above the caller, that is, outside VitacareThema;
 * inside it, ZusatzHell or ZusatzDunkel always replaces this value. Being static, a new provided
 * value recomposes the whole subtree instead of tracking individual reads.
 */
val LocalZusatzfarben = staticCompositionLocalOf {
    Zusatzfarben(
        erfolg = Color(0xFF1A7F37), erfolgFlaeche = Color(0xFFEBFBEE),
        warnung = Color(0xFFE8590C), warnungFlaeche = Color(0xFFFFF4E6),
        fehlerFlaeche = Color(0xFFFFF5F5), hinweisFlaeche = Color(0xFFE3FAFC),
        gedaempft = Color(0xFF495057), kontur = Color(0xFFDEE2E6),
    )
}

/**
 * Composable accessor, so callers write zusatz.erfolg instead of LocalZusatzfarben.current.erfolg.
 */
val zusatz: Zusatzfarben
    @Composable get() = LocalZusatzfarben.current

// ── Typography ──

private val Schrift = Typography(
    displaySmall = TextStyle(fontWeight = FontWeight.Bold, fontSize = 34.sp, lineHeight = 36.sp),
    headlineMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 26.sp, lineHeight = 35.sp),
    headlineSmall = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 22.sp, lineHeight = 30.sp),
    titleLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 20.sp, lineHeight = 28.sp),
    titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 18.sp, lineHeight = 26.sp),
    titleSmall = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 22.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 17.sp),
    labelLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 20.sp),
    labelMedium = TextStyle(fontWeight = FontWeight.Medium, fontSize = 13.sp, lineHeight = 18.sp),
    labelSmall = TextStyle(
        fontWeight = FontWeight.SemiBold, fontSize = 11.sp, lineHeight = 16.sp, letterSpacing = 0.8.sp,
    ),
)

// ── Shapes (radii: 4 / 8 / 12 / 16 / 24) ──

private val Formen = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/**
 * Root theme wrapper: everything in inhalt sees the chosen colors, shapes and typography, and
 * recomposes with the new palette when schema changes.
 */
@Composable
fun VitacareThema(schema: Farbschema, inhalt: @Composable () -> Unit) {
    // Collapses the three-way choice into one flag. For example, SYSTEM on a device in dark mode
    // gives true, which selects Dunkel, ZusatzDunkel and light bar icons, while HELL gives false
    // whatever the device setting.
    val dunkel = when (schema) {
        Farbschema.SYSTEM -> isSystemInDarkTheme()
        Farbschema.HELL -> false
        Farbschema.DUNKEL -> true
    }

    // Match status/navigation bar icons to the active theme.
    val view = LocalView.current
    // Skipped in edit mode (layout previews), so the window is not touched there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar icons are set again
        // whenever dunkel changes, not only on first display.
        SideEffect {
            // If the view's context is not an Activity, for example a wrapped context, nothing
            // changes and the bars keep their current look.
            val fenster = (view.context as? Activity)?.window ?: return@SideEffect
            val controller = WindowCompat.getInsetsController(fenster, view)
            // Light-appearance bars draw dark icons for a light background, so dark mode sets
            // false to get light icons.
            controller.isAppearanceLightStatusBars = !dunkel
            controller.isAppearanceLightNavigationBars = !dunkel
        }
    }

    // The provider must enclose MaterialTheme and its content, so that zusatz inside inhalt
    // resolves to the set that matches dunkel and not to the default.
    CompositionLocalProvider(
        LocalZusatzfarben provides if (dunkel) ZusatzDunkel else ZusatzHell,
    ) {
        // Only the color scheme switches between modes; shapes and typography stay the same.
        MaterialTheme(
            colorScheme = if (dunkel) Dunkel else Hell,
            shapes = Formen,
            typography = Schrift,
            content = inhalt,
        )
    }
}
