/*
 * Builds the home screen from a UiState snapshot and sends every user action to AppViewModel, so
 * the screen keeps no alert data of its own. While it stays on screen it calls vm.refresh every 30
 * seconds. The content area shows either OsmMap pins or AlertList, depending on ui.showMap, and
 * both open an alert through vm.open. NotificationBanner keeps its own enabled flag: it asks for
 * the notification permission once and checks again on each resume.
 */
package fr.elmelor.alerte

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/** Écran d'accueil : bouton d'alerte géant + choix carte/liste + liens de bas de page. */
@Composable
fun FeedScreen(ui: UiState, vm: AppViewModel) {
    // rafraîchissement automatique tant que l'écran est affiché
    LaunchedEffect(Unit) {
        // The loop runs in the composition's coroutine, so it stops when FeedScreen leaves
        // composition. Because the delay comes first, the first automatic refresh happens 30 s
        // after display, not right away.
        while (true) {
            delay(30_000)
            vm.refresh()
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {

        // En-tête : "Bonjour X" à gauche, rafraîchir à droite
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("Bonjour ${ui.pseudo}", fontSize = 20.sp)
            TextButton({ vm.refresh() }) { Text("Rafraîchir") }
        }

        // mise à jour proposée, s'il y en a une
        UpdateBanner(ui, vm)

        // prévient si les notifications sont coupées
        NotificationBanner()

        // bouton d'alerte géant, en haut et toujours visible
        BigButton(
            text = "SIGNALER UNE ALERTE",
            modifier = Modifier.height(88.dp)
        ) { vm.openNew() }

        Spacer(Modifier.height(12.dp))

        // interrupteur Liste / Carte
        ChoiceRow(listOf("list" to "Liste", "map" to "Carte"),
            if (ui.showMap) "map" else "list") { vm.showMap(it == "map") }

        Spacer(Modifier.height(8.dp))

        ErrorText(ui.error)

        // zone de contenu : liste ou carte, prend tout l'espace restant
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (ui.showMap) {
                // Each alert becomes a pin carrying its id. A pin click looks that id up again in
                // the current ui.alerts, and if no alert matches, nothing opens.
                OsmMap(
                    modifier = Modifier.fillMaxSize(),
                    pins = ui.alerts.map { MapPin(it.id, it.lat, it.lon, it.approx) },
                    zoom = 14.0,
                    onPinClick = { id ->
                        ui.alerts.find { it.id == id }?.let { vm.open(it) }
                    }
                )
            } else {
                AlertList(alerts = ui.alerts, onTap = vm::open)
            }
        }

        // liens de bas de page : modération seulement pour les modérateurs
        Row(Modifier.align(Alignment.CenterHorizontally), Arrangement.Start, Alignment.Top) {
            if (ui.isModerator) TextButton({ vm.openModeration() }) { Text("Espace modérateur") }
            TextButton({ vm.openTransferOut() }) { Text("Déplacer mon compte") }
        }
    }
}

/** Bandeau "une nouvelle version est disponible", affiché seulement quand une mise à jour est connue. */
@Composable
private fun UpdateBanner(ui: UiState, vm: AppViewModel) {
    // Returning early composes nothing, so the card only exists while ui.update is non-null.
    val upd = ui.update ?: return
    val context = LocalContext.current
    Card(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text("Une nouvelle version est disponible (${upd.name}).", fontSize = 18.sp)
            Row {
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when LocalContext is not an
                // Activity context. The URL comes from vm.updateUrl for this update.
                TextButton({ context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(vm.updateUrl(upd)))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }) { Text("Télécharger") }
                TextButton({ vm.dismissUpdate() }) { Text("Plus tard") }
            }
        }
    }
}

/** Bandeau affiché quand les notifications sont coupées, avec un lien vers le réglage système. */
@Composable
private fun NotificationBanner() {
    val context = LocalContext.current
    if (!Push.available(context)) return          // bandeau inutile si Push n'est pas disponible
    // The initial state is read once. After that it changes only through the permission result
    // callback and the ON_RESUME observer below.
    var enabled by remember {
        mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled())
    }
    // demande la permission d'abord
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) {
        enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older systems no request
        // is made and only the settings link can help. The Unit key means at most one request per
        // time the banner enters composition.
        if (!enabled && Build.VERSION.SDK_INT >= 33)
            launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }
    // revérifie quand l'utilisateur revient du réglage système
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keying on the lifecycle re-registers the observer if the owner changes. onDispose removes it
    // so a disposed banner stops receiving events.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME)
                enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }
    if (!enabled) {
        Card(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
            Column(Modifier.padding(12.dp)) {
                Text("Les notifications sont désactivées : vous ne serez pas prévenu d'une alerte.",
                    fontSize = 18.sp)
                TextButton({
                    // EXTRA_APP_PACKAGE opens this app's own notification page. When the user
                    // comes back, ON_RESUME re-reads the setting and hides the card if
                    // notifications are now on.
                    context.startActivity(Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }) { Text("Autoriser les notifications") }
            }
        }
    }
}

/** Liste des alertes (vue liste). */
@Composable
private fun AlertList(alerts: List<Alert>, onTap: (Alert) -> Unit) {
    // With no alerts, a calm message replaces the LazyColumn entirely.
    if (alerts.isEmpty()) {
        Text("Aucune alerte pour le moment. Tout est calme.",
            Modifier.fillMaxWidth().padding(top = 32.dp),
            fontSize = 20.sp, textAlign = TextAlign.Center)
        return
    }
    // This value is taken once per composition of AlertList, so the displayed ages only advance
    // when the list recomposes.
    val nowSec = System.currentTimeMillis() / 1000
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Keying items by id keeps each card tied to its alert when the list is reordered or
        // refreshed.
        items(alerts, key = { it.id }) { a ->
            Card(Modifier.fillMaxWidth().clickable { onTap(a) }) {
                Column(Modifier.padding(12.dp)) {
                    Text("ALERTE DE TYPE : ${a.typeLabel.uppercase()}", fontSize = 20.sp)
                    Text("Commune ${if (a.city.isEmpty()) "—" else a.city}",
                        fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    if (a.description.isNotEmpty())
                        // A 100-character description shows its first 80 characters followed by
                        // "…", while one of 80 characters or fewer is shown whole.
                        Text(if (a.description.length > 80) a.description.take(80) + "…" else a.description,
                            fontSize = 16.sp)
                    // The age is computed as seconds divided by 3600.0 and shown with one decimal.
                    // For example, an alert created 5400 s ago gives 1.5. The format uses the
                    // default locale, so a French device shows "1,5".
                    Text("Il y a ${"%.1f".format((nowSec - a.createdAt) / 3600.0)} heures",
                        fontSize = 16.sp)
                }
            }
        }
    }
}
