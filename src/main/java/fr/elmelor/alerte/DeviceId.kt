package fr.elmelor.alerte

import android.content.Context
import android.provider.Settings
import java.util.UUID

/**
 * Identifiant d'appareil. Certains appareils renvoient pour `android_id` une valeur
 * constante connue, qu'on ne renvoie jamais.
 */
object DeviceId {
    private const val BROKEN = "9774d56d682e549c"

    fun get(context: Context): String {
        val raw = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A null, blank or known constant value falls back to a stored UUID.
        if (!raw.isNullOrBlank() && raw != BROKEN) return raw
        // Repli : un UUID généré une fois, persisté dans les préférences de l'appli.
        val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        var id = prefs.getString("id", null)
        if (id == null) {
            // Dashes are stripped, leaving 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "")
            // The value is returned straight away, even while the write is still pending.
            prefs.edit().putString("id", id).apply()
        }
        return id
    }
}
