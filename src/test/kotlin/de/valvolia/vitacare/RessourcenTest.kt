/*
 * Checks under Robolectric that the generated R ids resolve to the app's own drawables, colours,
 * launcher icon and style. It also checks that the two colours have their set values and that each
 * image loads with a size. The Vitacare theme must carry the colours and turn the action bar off.
 */
package de.valvolia.vitacare

import android.graphics.drawable.Drawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RessourcenTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun idsAusRJavaZeigenAufDieMitgeliefertenRessourcen() {
        val res = app.resources
        mapOf(
            R.drawable.marke to "drawable/marke",
            R.drawable.ic_mitteilung to "drawable/ic_mitteilung",
            R.drawable.ic_launcher_vordergrund to "drawable/ic_launcher_vordergrund",
            R.color.vitacare_marke to "color/vitacare_marke",
            R.color.vitacare_hintergrund to "color/vitacare_hintergrund",
            R.mipmap.ic_launcher to "mipmap/ic_launcher",
            R.style.Vitacare to "style/Vitacare",
        ).forEach { (id, name) -> assertEquals("de.valvolia.vitacare:$name", res.getResourceName(id)) }
        // Farben aus res/values/farben.xml.
        assertEquals(0xFF0B7285.toInt(), res.getColor(R.color.vitacare_marke, null))
        assertEquals(0xFFF4F7F8.toInt(), res.getColor(R.color.vitacare_hintergrund, null))
        // A positive intrinsic width shows that each image loads with a real size.
        listOf(R.drawable.marke, R.drawable.ic_mitteilung, R.drawable.ic_launcher_vordergrund, R.mipmap.ic_launcher)
            .forEach { val d: Drawable = res.getDrawable(it, null); assertTrue(d.intrinsicWidth > 0) }
    }

    @Test
    fun thema() {
        val thema = app.resources.newTheme().apply { applyStyle(R.style.Vitacare, true) }
        // Reads one attribute from the theme and recycles the TypedArray once the value is taken.
        fun <T> attr(a: Int, lies: (android.content.res.TypedArray) -> T) =
            thema.obtainStyledAttributes(intArrayOf(a)).let { t -> lies(t).also { t.recycle() } }
        assertEquals(0xFF0B7285.toInt(), attr(android.R.attr.colorPrimary) { it.getColor(0, 0) })
        assertEquals(0xFFF4F7F8.toInt(), attr(android.R.attr.windowBackground) { it.getColor(0, 0) })
        // The default true is passed so that a false result can only come from the theme itself.
        assertFalse(attr(android.R.attr.windowActionBar) { it.getBoolean(0, true) })
    }
}
