/*
 * Renders the detail view of one alert as a scrollable column: a header with type, age and author,
 * detail bullets, an optional photo loaded asynchronously, a single-pin map, then action buttons
 * chosen by author, report and moderator status. Clicking report or remove only sets local confirm
 * state, and the matching dialog drawn after the column is what calls the view model, so those
 * actions take two taps. Back navigation, by system gesture or the Retour button, goes through
 * vm.back. A touch callback from the map turns off column scrolling while the map is being
 * handled.
 */
package fr.elmelor.alerte

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun DetailScreen(ui: UiState, alert: Alert, vm: AppViewModel) {
    // Which confirmation dialog is open; null means none.
    var confirm by remember { mutableStateOf<Confirm?>(null) }
    // Set through MapWindow's onTouching so the column's vertical scroll does not take over
    // gestures made on the map.
    var mapInteracting by remember { mutableStateOf(false) }

    BackHandler(onBack = vm::back)

    // Seconds, matching createdAt, which is multiplied by 1000 below to get milliseconds; it is
    // read on each recomposition, so the relative age only changes when the screen recomposes.
    val nowS = System.currentTimeMillis() / 1000
    // French month names and a literal "à", giving for example "3 mars à 14:05".
    val date = SimpleDateFormat("d MMMM 'à' HH:mm", Locale.FRENCH)
        .format(Date(alert.createdAt * 1000))
    // Authorship is decided by comparing the author to the current pseudo; authors get no report
    // button.
    val isAuthor = alert.author == ui.pseudo

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState(), enabled = !mapInteracting).padding(16.dp)) {
        if (alert.hidden) {
            Text(hiddenReason(alert), color = Red, fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
            Spacer(Modifier.height(8.dp))
        }
        Text(Labels.type(alert.type), color = typeColor(alert.type), fontWeight = FontWeight.Bold, fontSize = 30.sp)
        Text("${timeAgo(alert.createdAt, nowS)} ($date)", fontSize = 18.sp)
        Text("Signalé par ${alert.author}", fontSize = 18.sp)
        Spacer(Modifier.height(12.dp))
        for (d in Labels.details(alert)) {
            Text("• $d", fontSize = 22.sp, modifier = Modifier.padding(vertical = 2.dp))
        }
        if (alert.photo.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            // Keyed on alert.photo, so the load restarts if the photo reference changes; the value
            // stays null, showing the loading text, until vm.photoBitmap returns, and a null
            // result keeps the loading text.
            val photo = produceState<Bitmap?>(null, alert.photo) {
                value = vm.photoBitmap(alert.photo)
            }.value
            if (photo == null) {
                Text("Chargement de la photo…", fontSize = 16.sp)
            } else {
                Image(
                    photo.asImageBitmap(),
                    contentDescription = "Photo de l'alerte",
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.FillWidth
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        if (alert.approx) Text("Zone approximative", fontSize = 16.sp)
        MapWindow(
            pins = listOf(MapPin(alert.id, alert.lat, alert.lon, alert.approx)),
            centerLat = alert.lat,
            centerLon = alert.lon,
            zoom = 16.0,
            onTouching = { mapInteracting = it }
        )
        Spacer(Modifier.height(16.dp))

        ErrorText(ui.error)
        ui.info?.let { Text(it, fontSize = 18.sp, modifier = Modifier.padding(bottom = 8.dp)) }

        // Reporting is offered only on visible alerts by someone else; after a report the button
        // becomes a note, which is skipped while ui.info is shown.
        if (!alert.hidden && !isAuthor) {
            if (alert.reportedByMe) {
                if (ui.info == null) Text("Vous avez signalé cette alerte.", fontSize = 16.sp)
            } else {
                OutlinedButton(
                    onClick = { confirm = Confirm.ABUSE },
                    modifier = Modifier.fillMaxWidth().height(56.dp)
                ) { Text("Signaler un abus", fontSize = 18.sp) }
            }
            Spacer(Modifier.height(8.dp))
        }
        // Restoring a hidden alert runs immediately, while removing one goes through the REMOVE
        // dialog.
        if (ui.isModerator) {
            if (alert.hidden) {
                BigButton("Rétablir cette alerte", onClick = { vm.restoreAlert(alert) })
            } else {
                OutlinedButton(
                    onClick = { confirm = Confirm.REMOVE },
                    modifier = Modifier.fillMaxWidth().height(56.dp)
                ) { Text("Retirer cette alerte", fontSize = 18.sp) }
            }
            Spacer(Modifier.height(8.dp))
        }
        OutlinedButton(
            onClick = vm::back,
            modifier = Modifier.fillMaxWidth().height(64.dp)
        ) { Text("Retour", fontSize = 20.sp) }
    }

    // onOk clears confirm before calling the view model, so the dialog closes whatever the call
    // does.
    when (confirm) {
        Confirm.ABUSE -> ConfirmDialog(
            title = "Signaler un abus ?",
            text = "À utiliser si cette alerte est fausse ou malveillante. Elle sera masquée si plusieurs personnes la signalent.",
            okLabel = "Signaler",
            onOk = { confirm = null; vm.reportAbuse(alert) },
            onDismiss = { confirm = null }
        )
        Confirm.REMOVE -> ConfirmDialog(
            title = "Retirer cette alerte ?",
            text = "Elle disparaîtra du fil pour tout le monde. Vous pourrez la rétablir depuis la modération.",
            okLabel = "Retirer",
            onOk = { confirm = null; vm.removeAlert(alert) },
            onDismiss = { confirm = null }
        )
        null -> Unit
    }
}
