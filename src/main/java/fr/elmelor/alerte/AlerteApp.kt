package fr.elmelor.alerte

import android.app.Application

/** Prépare le canal de notification dès le lancement. */
class AlerteApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity or service starts, so the channel exists before a notification
        // is posted.
        Push.createChannel(this)
    }
}
