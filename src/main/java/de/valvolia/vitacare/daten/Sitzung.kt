/*
 * Wraps sign-in, registration, password reset and sign-out as suspending calls that run the server
 * requests from VitacareApi on the IO dispatcher and keep the local session in Speicher consistent
 * with them. Sign-in and registration write to Speicher only after the server has answered, so a
 * failed request leaves local state untouched. Sign-out runs in a fixed order: first it stops the
 * app's background activities, then it makes best-effort server calls, then it clears local state.
 * Planung is ended last.
 */
package de.valvolia.vitacare.daten

import android.content.Context
import de.valvolia.vitacare.Einnahmen
import de.valvolia.vitacare.Planung
import de.valvolia.vitacare.Speicher
import de.valvolia.vitacare.VitacareApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * An- und Abmeldung: kapselt die Server-Aufrufe in [VitacareApi] und die lokale Sitzung in [Speicher]
 * hinter suspending-Aufrufen. Ausnahmen beim An- und Registrieren werden an den Aufrufer durchgereicht.
 */
object Sitzung {

    /** Meldet an und speichert den Schluessel samt Anzeigenamen lokal ab. */
    suspend fun anmelden(context: Context, email: String, passwort: String): Unit = withContext(Dispatchers.IO) {
        val anmeldung = VitacareApi.anmelden(context, email, passwort)
        Speicher.meldeAn(context, anmeldung.schluessel, "${anmeldung.name} (${anmeldung.email})")
    }

    /** Legt das Konto an und meldet es danach gleich an. */
    suspend fun registrieren(context: Context, name: String, email: String, passwort: String): Unit = withContext(Dispatchers.IO) {
        // If registration throws, no sign-in is attempted; if it succeeds but the sign-in below
        // throws, the account exists but nothing is stored locally.
        VitacareApi.registriere(context, email, passwort, name)
        val anmeldung = VitacareApi.anmelden(context, email, passwort)
        Speicher.meldeAn(context, anmeldung.schluessel, "${anmeldung.name} (${anmeldung.email})")
    }

    /** Stoesst das Zuruecksetzen des Passworts am Server an. */
    suspend fun passwortVergessen(context: Context, email: String): Unit = withContext(Dispatchers.IO) {
        VitacareApi.passwortVergessen(context, email)
    }

    /**
     * Meldet ab: gibt zuerst die Geraetezuordnung frei und beendet die Sitzung am Server, und loescht dann
     * unabhaengig davon die lokale Sitzung. Die lokale Abmeldung greift also auch bei Server-Fehlern.
     *
     * @return true, wenn die Abmeldung am Server geklappt hat.
     */
    suspend fun abmelden(context: Context): Boolean {
        // Aufnahmen und Uebermittlungen abschalten, solange die Sitzung noch besteht.
        Einnahmen.schalte(context, false)
        Standort.aus(context)
        AkkuMeldung.aus(context)
        Gesundheitsdaten.aus(context)
        val serverOk = withContext(Dispatchers.IO) {
            val seriennummer = Speicher.seriennummer(context)
            // A failed release is swallowed and does not affect the result; it is only attempted
            // when a serial number is stored.
            if (seriennummer != null) runCatching { VitacareApi.gibFrei(context, seriennummer) }
            // Only the server logout decides the returned flag.
            runCatching { VitacareApi.abmelden(context) }.isSuccess
        }
        // Local sign-out runs after the server block has completed, whatever its outcome.
        Speicher.meldeAb(context)
        Planung.beende(context)
        return serverOk
    }
}
