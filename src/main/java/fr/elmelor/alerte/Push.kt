/*
 * Sets up push. createChannel declares the high-importance alert channel. register fetches the FCM
 * token, stores it in the push preferences and sends it to the server. api builds a client that
 * rereads the session token on each request. Both login state and the API token come from the
 * token key of the session preferences. register does nothing when no Firebase app is initialised.
 */
package fr.elmelor.alerte

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * L'intégration push de l'application : canal d'alerte, inscription
 * de l'appareil et client API. Sans Firebase configuré, l'inscription
 * reste inactive.
 */
object Push {

    const val CHANNEL = "alertes"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("push", Context.MODE_PRIVATE)

    /** Client API avec le jeton de session courant (lu à chaque appel). */
    fun api(c: Context) = Api(
        baseUrl = BuildConfig.SERVER_URL,
        token = { c.getSharedPreferences("session", Context.MODE_PRIVATE)
            .getString("token", null) },
    )

    fun isLoggedIn(c: Context): Boolean =
        c.getSharedPreferences("session", Context.MODE_PRIVATE)
            .getString("token", null) != null

    /** Firebase a-t-il été initialisé ? */
    fun available(c: Context): Boolean =
        FirebaseApp.getApps(c).isNotEmpty()

    fun savedToken(c: Context): String? = prefs(c).getString("fcm_token", null)

    fun saveToken(c: Context, token: String) {
        prefs(c).edit().putString("fcm_token", token).apply()
    }

    fun createChannel(c: Context) {
        // Notification channels exist only from Android O, so older versions return without
        // creating one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL,
            "Alertes du village",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Signalements d'intrusion, de véhicule ou de personne suspecte"
            enableVibration(true)
            // Values are in milliseconds: no delay, vibrate 400, pause 200, vibrate 400.
            vibrationPattern = longArrayOf(0, 400, 200, 400)
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build(),
            )
            // Public visibility shows the full notification content on the lock screen.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        c.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(channel)
    }

    /**
     * Récupère le jeton FCM, le mémorise et l'envoie au serveur.
     * No-op si Firebase est inactif.
     */
    fun register(c: Context) {
        if (!available(c)) return
        // Only the application context is captured by the asynchronous listener, not the caller's
        // context.
        val app = c.applicationContext
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                saveToken(app, token)
                // The token is saved before the upload, so it stays stored even when the server
                // call fails. Only ApiException is caught.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        api(app).registerDevice(token)
                    } catch (e: ApiException) {
                        // Échec d'envoi ignoré.
                    }
                }
            }
    }
}
