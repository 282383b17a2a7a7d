/*
 * Keeps the app's own state in a private SharedPreferences file: server address, sign-in, paired
 * oximeter, sync interval, last sync status and the access to the drink hub. Every call is
 * synchronous; values made of several fields are stored as one JSON text, so that they are always
 * read and written whole.
 */
package de.valvolia.vitacare

import android.content.Context
import android.content.SharedPreferences
import de.valvolia.vitacare.trink.PinSperre
import org.json.JSONArray
import org.json.JSONObject

/** Was sich die App merkt: Anmeldung, Gerät, Takt, Abgleichstand und Trink-Zugang. */
object Speicher {

    private const val DATEI = "vitacare-speicher"
    private const val SERVER = "server"
    private const val TAKT = "takt"

    /** Das gekoppelte Pulsoximeter; [kopplung] ist die Companion-Zuordnung, negativ ohne. */
    data class Geraet(val name: String, val adresse: String, val kopplung: Int)

    /** Der letzte Abgleich; [zeit] in Epoch-Millisekunden. */
    data class Stand(val zeit: Long, val text: String, val erfolg: Boolean, val akku: Int?)

    data class TrinkZugang(
        val geraetId: String,
        val name: String,
        val fingerabdruck: String,
        val schluessel: String,
        val pinHash: String?,
    )

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(DATEI, Context.MODE_PRIVATE)

    private fun text(context: Context, name: String): String? = prefs(context).getString(name, null)

    private fun json(context: Context, name: String): JSONObject? = text(context, name)?.let(::JSONObject)

    private fun merke(context: Context, name: String, wert: String) {
        prefs(context).edit().putString(name, wert).apply()
    }

    /** Basisadresse mit Schema, ohne Schrägstrich am Ende. */
    fun server(context: Context): String = text(context, SERVER) ?: BuildConfig.SERVER

    fun merkeServer(context: Context, server: String) = merke(context, SERVER, server)

    fun schluessel(context: Context): String? = text(context, "schluessel")

    fun konto(context: Context): String? = text(context, "konto")

    fun merkeKonto(context: Context, konto: String) = merke(context, "konto", konto)

    fun meldeAn(context: Context, schluessel: String, konto: String) {
        prefs(context).edit().putString("schluessel", schluessel).putString("konto", konto).apply()
    }

    /** Löscht alles außer Serveradresse und Takt: Zugang, Gerät, Stand, Nächte, Trink-Zugang. */
    fun meldeAb(context: Context) {
        val p = prefs(context)
        val e = p.edit()
        p.all.keys.filter { it != SERVER && it != TAKT }.forEach { e.remove(it) }
        e.apply()
    }

    fun geraet(context: Context): Geraet? = json(context, "geraet")?.let {
        Geraet(it.getString("name"), it.getString("adresse"), it.getInt("kopplung"))
    }

    fun merkeGeraet(context: Context, geraet: Geraet) = merke(
        context, "geraet",
        JSONObject().put("name", geraet.name).put("adresse", geraet.adresse)
            .put("kopplung", geraet.kopplung).toString(),
    )

    fun vergissGeraet(context: Context) {
        prefs(context).edit().remove("geraet").apply()
    }

    /** Wie Wecker, Anwesenheit und Neustart: nur mit Schlüssel und Gerät. */
    fun darfAnwesenheitsLauf(context: Context): Boolean =
        schluessel(context) != null && geraet(context) != null

    /** Abgleichtakt in Minuten; 60 wie der stündliche Wächter (Planung) und AbgleichWorkers Beispiel. */
    fun takt(context: Context): Int = prefs(context).getInt(TAKT, 60)

    fun merkeTakt(context: Context, minuten: Int) {
        prefs(context).edit().putInt(TAKT, minuten).apply()
    }

    /** Merkt den Stand mit der jetzigen Zeit; ohne [akku] bleibt keiner. */
    fun merkeStand(context: Context, text: String, erfolg: Boolean, akku: Int? = null) = merke(
        context, "stand",
        JSONObject().put("zeit", System.currentTimeMillis()).put("text", text)
            .put("erfolg", erfolg).put("akku", akku).toString(),
    )

    fun stand(context: Context): Stand? = json(context, "stand")?.let {
        Stand(
            it.getLong("zeit"), it.getString("text"), it.getBoolean("erfolg"),
            if (it.has("akku")) it.getInt("akku") else null,
        )
    }

    fun seriennummer(context: Context): String? = text(context, "seriennummer")

    fun merkeSeriennummer(context: Context, seriennummer: String) =
        merke(context, "seriennummer", seriennummer)

    /** Die zuletzt übertragenen Nächte, neueste zuerst. */
    fun merkeNaechte(context: Context, naechte: List<String>) =
        merke(context, "naechte", JSONArray(naechte).toString())

    /** null: nie abgefragt; leer: abgefragt, keine Lücken. */
    fun verlorene(context: Context): Set<String>? = prefs(context).getStringSet("verlorene", null)

    fun merkeVerlorene(context: Context, luecken: List<String>) {
        prefs(context).edit().putStringSet("verlorene", luecken.toSet()).apply()
    }

    fun trinkZugang(context: Context): TrinkZugang? = json(context, "trink.zugang")?.let {
        TrinkZugang(
            it.getString("geraetId"), it.getString("name"), it.getString("fingerabdruck"),
            it.getString("schluessel"), if (it.isNull("pinHash")) null else it.getString("pinHash"),
        )
    }

    fun merkeTrinkZugang(context: Context, zugang: TrinkZugang) = merke(
        context, "trink.zugang",
        JSONObject().put("geraetId", zugang.geraetId).put("name", zugang.name)
            .put("fingerabdruck", zugang.fingerabdruck).put("schluessel", zugang.schluessel)
            .put("pinHash", zugang.pinHash).toString(),
    )

    fun trinkAdresse(context: Context): String? = text(context, "trink.adresse")

    fun merkeTrinkAdresse(context: Context, adresse: String) = merke(context, "trink.adresse", adresse)

    /** Der rohe JSON-Text von /api/hydration/settings. */
    fun trinkEinstellungen(context: Context): String? = text(context, "trink.einstellungen")

    fun merkeTrinkEinstellungen(context: Context, json: String) =
        merke(context, "trink.einstellungen", json)

    fun trinkPinSperre(context: Context): PinSperre.Stand =
        json(context, "trink.pinsperre")?.let { PinSperre.Stand(it.getInt("fehler"), it.getLong("bis")) }
            ?: PinSperre.Stand()

    fun merkeTrinkPinSperre(context: Context, stand: PinSperre.Stand) = merke(
        context, "trink.pinsperre",
        JSONObject().put("fehler", stand.fehler).put("bis", stand.bis).toString(),
    )

    /** Die zuletzt übertragenen Nächte, neueste zuerst; leer, wenn keine gemerkt sind. */
    fun naechte(context: Context): List<String> =
        text(context, "naechte")?.let { JSONArray(it) }?.let { List(it.length(), it::getString) }.orEmpty()
}
