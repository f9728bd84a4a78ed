/*
 * Handles Firebase messaging callbacks. A renewed token is saved through Push and, when logged in,
 * registered with the server on an IO coroutine. An incoming notification message becomes a
 * high-priority notification on Push.CHANNEL whose tap reopens MainActivity on the report.
 */
package fr.elmelor.alerte

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Réception des messages FCM et du renouvellement du jeton. */
class FcmService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Saved before the login check, so the token is kept even when logged out.
        Push.saveToken(this, token)
        if (Push.isLoggedIn(this)) {
            CoroutineScope(Dispatchers.IO).launch {
                // Only ApiException is caught here; the token stays saved either way.
                try { Push.api(applicationContext).registerDevice(token) } catch (_: ApiException) {}
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Data-only messages, without a notification payload, show nothing.
        val n = message.notification ?: return
        // A missing or non-numeric report_id gives 0: "42" gives 42, "abc" gives 0.
        val reportId = message.data["report_id"]?.toLongOrNull() ?: 0L

        // Android 13+ : sans la permission, aucune notification n'est affichée.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) return
        }

        // Un tap ouvre directement la fiche du signalement
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("report_id", reportId.toString())
        }
        // The truncated id is the request code, so each report keeps its own PendingIntent.
        // 4294967338 wraps to 42.
        val pending = PendingIntent.getActivity(
            this, reportId.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(this, Push.CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(n.title)
            .setContentText(n.body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        // Reusing the id makes a new message for the same report replace its notification. All
        // id-less messages share 0.
        NotificationManagerCompat.from(this).notify(reportId.toInt(), notification)
    }
}
