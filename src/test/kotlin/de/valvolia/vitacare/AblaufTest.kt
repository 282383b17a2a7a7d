/*
 * Gemeinsamer Rahmen der Ablauf-Tests: der Server-Stand-in mit der Beispiel-Saat, die App über
 * Speicher auf ihn gerichtet, MainActivity unter Robolectric gestartet.
 */
package de.valvolia.vitacare

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.VitacareServer

@RunWith(RobolectricTestRunner::class)
abstract class AblaufTest {
    @get:Rule val ui = createEmptyComposeRule()
    lateinit var server: VitacareServer
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val konto: JSONObject get() = server.konten.getValue("erika@example.org")

    @Before fun starteServer() {
        server = VitacareServer(JSONObject(File("stubs/seed.json").readText()))
        Speicher.merkeServer(context, server.adresse())
    }

    /** WorkManager für Tests, Aufträge laufen sofort im aufrufenden Thread. */
    @Before fun arbeiter() = WorkManagerTestInitHelper.initializeTestWorkManager(
        context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    @After fun stoppeServer() = server.stop()

    /** Wie nach einer Anmeldung: der Schlüssel gilt beim Server und liegt in Speicher. */
    fun angemeldet() {
        server.schluessel["test-schluessel"] = konto
        Speicher.meldeAn(context, "test-schluessel", "${konto.getString("displayName")} (erika@example.org)")
    }

    private val szenarien = mutableListOf<ActivityScenario<MainActivity>>()

    fun starte(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also(szenarien::add)

    /** Offen gebliebene Bildschirme hielten sonst den nächsten Test auf. */
    @After fun schliesse() = szenarien.forEach { runCatching { it.close() } }

    fun warteAuf(text: String) = ui.waitUntil(15_000) {
        ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Das Eingabefeld mit der Beschriftung [text] bzw. der antippbare Knopf mit [text]. */
    fun feld(text: String) = ui.onNode(hasText(text) and hasSetTextAction())
    fun knopf(text: String) = ui.onNode(hasText(text) and hasClickAction())
    fun klicke(text: String) = knopf(text).performScrollTo().performClick()

    /** Zeichnet das Fenster in eine PNG-Datei (Robolectric braucht dafür GraphicsMode NATIVE). */
    fun bild(szenario: ActivityScenario<MainActivity>, datei: File) = szenario.onActivity { a ->
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        datei.parentFile?.mkdirs()
        datei.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
