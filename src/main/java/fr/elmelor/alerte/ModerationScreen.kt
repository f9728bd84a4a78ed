/*
 * Lists the alerts the model holds in hiddenAlerts, each as a card showing its type in the type
 * colour, the reason it was hidden, its age and a restore button. Tapping a card opens it through
 * vm.open. Back goes through vm.back, both from the system gesture and from the full-width button
 * at the bottom. When the list is empty, a centred message appears above the empty list.
 */
package fr.elmelor.alerte

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Espace modérateur : les alertes masquées, à rouvrir ou à rétablir. */
@Composable
fun ModerationScreen(ui: UiState, vm: AppViewModel) {
    // Registered while this screen is composed, so a system back press calls vm.back instead of
    // leaving the activity.
    BackHandler(onBack = vm::back)
    // Read once per composition, in seconds. Ages therefore refresh only when the screen
    // recomposes: an alert created 600 s before this value shows "il y a 10 min".
    val nowS = System.currentTimeMillis() / 1000

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Title("Alertes masquées")
        ErrorText(ui.error)
        if (ui.hiddenAlerts.isEmpty()) {
            Text("Aucune alerte masquée.", Modifier.fillMaxWidth().padding(top = 32.dp),
                fontSize = 20.sp, textAlign = TextAlign.Center)
        }
        // weight(1f) gives the list the height left between the texts above and the back button,
        // which keeps the button at the bottom however long the list is.
        LazyColumn(Modifier.weight(1f).padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keying by id keeps each card tied to its alert when the list changes, for instance
            // after a restore.
            items(ui.hiddenAlerts, key = { it.id }) { a ->
                // A tap opens the detail, where « Rétablir cette alerte » is offered as well.
                Card(Modifier.fillMaxWidth().clickable { vm.open(a) }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(a.typeLabel, color = typeColor(a.type), fontWeight = FontWeight.Bold, fontSize = 20.sp)
                        Text(hiddenReason(a), fontSize = 16.sp)
                        Text(timeAgo(a.createdAt, nowS), fontSize = 16.sp)
                        // Restores straight from the list, without opening the detail first.
                        OutlinedButton({ vm.restoreAlert(a) }, content = ComposableSingletonsModerationScreenKt.restoreLabel)
                    }
                }
            }
        }
        OutlinedButton(
            onClick = vm::back,
            modifier = Modifier.fillMaxWidth().height(64.dp),
            content = ComposableSingletonsModerationScreenKt.backLabel,
        )
    }
}
