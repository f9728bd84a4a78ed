/*
 * Builds a two-step screen for creating a report. The first step is a type picker; the second is a
 * form that collects answers, a map point, an approximate-zone flag and an optional photo. The
 * chosen type lives in NewReportScreen, and every form answer lives in ReportForm's remembered
 * state. Sending packs these answers into a Draft and passes it, together with the photo URI, to
 * vm.send. While a finger is on the map, the column stops scrolling so that the map can be panned.
 */
package fr.elmelor.alerte

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.core.content.FileProvider
import android.net.Uri
import java.io.File

@Composable
fun NewReportScreen(ui: UiState, vm: AppViewModel) {
    // null = choix du type ; sinon écran de description.
    var type by remember { mutableStateOf<String?>(null) }
    // Back first returns from the form to the picker. Only when the picker is showing does it
    // leave through vm.back().
    BackHandler { if (type != null) type = null else vm.back() }

    // The delegated var cannot be smart-cast, so it is copied into a local val that Kotlin can
    // narrow to String.
    val chosen = type
    // Resetting type to null removes ReportForm from composition, so its remembered answers are
    // discarded. Choosing a new type starts from the defaults again.
    if (chosen == null) TypePicker({ type = it }, vm::back)
    else ReportForm(chosen, ui, vm) { type = null }
}

@Composable
private fun TypePicker(onSelect: (String) -> Unit, onBack: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Title("Que voulez-vous signaler ?")
        Spacer(Modifier.height(24.dp))
        // Each entry is destructured into a key and a label. Only the key is passed to onSelect
        // and becomes the form's type.
        Labels.types.forEach { (key, label) ->
            BigButton(label, Modifier.height(88.dp)) { onSelect(key) }
            Spacer(Modifier.height(12.dp))
        }
        TextButton(onBack, Modifier.align(Alignment.CenterHorizontally)) { Text("Annuler") }
        Text(
            "En cas d'urgence, appelez le 17 ou le 112.",
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun ReportForm(
    type: String,
    ui: UiState,
    vm: AppViewModel,
    onChangeType: () -> Unit,
) {
    val ctx = LocalContext.current

    // These defaults are always sent, even when their question is hidden. For example, a
    // "burglary" Draft still carries count "1" and vehicleKind "car".
    var ongoing by remember { mutableStateOf("now") }
    var count by remember { mutableStateOf("1") }
    var vehicleKind by remember { mutableStateOf("car") }
    var outcome by remember { mutableStateOf("attempt") }
    // This stays null until the map is tapped. It drives both the hint text and whether the send
    // button is enabled.
    var picked by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var approximate by remember { mutableStateOf(false) }
    var photoUri by remember { mutableStateOf<Uri?>(null) }
    // Tant qu'un doigt touche la carte, le défilement de cette colonne est
    // suspendu.
    var mapTouching by remember { mutableStateOf(false) }

    // The URI is remembered for the form's lifetime, so every capture writes to the same cache
    // file, photos/capture.jpg, and replaces the previous one. The authority must match a
    // FileProvider configured for the app, otherwise getUriForFile throws.
    val cameraUri: Uri = remember {
        val dir = File(ctx.cacheDir, "photos").apply { mkdirs() }
        val file = File(dir, "capture.jpg")
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
    }
    // TakePicture reports true only when an image was saved. A cancelled capture therefore leaves
    // photoUri unchanged.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) photoUri = cameraUri
    }
    // A cancelled pick returns null and is ignored.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) photoUri = uri
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState(), enabled = !mapTouching)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(Labels.type(type), fontSize = 28.sp, fontWeight = FontWeight.Bold, color = typeColor(type))
        Spacer(Modifier.height(12.dp))

        Question("C'est en cours ?")
        ChoiceRow(Labels.ongoing, ongoing) { ongoing = it }

        // Extra questions depend on the type key. "vehicle" shows both the count and vehicle
        // questions, "person" shows only the count, and "burglary" shows only the outcome.
        if (type == "vehicle" || type == "person") {
            Question("Combien de personnes ?")
            ChoiceRow(Labels.count, count) { count = it }
        }
        if (type == "vehicle") {
            Question("Quel véhicule ?")
            ChoiceRow(Labels.vehicleKind, vehicleKind) { vehicleKind = it }
        }
        if (type == "burglary") {
            Question("Que s'est-il passé ?")
            ChoiceRow(Labels.outcome, outcome) { outcome = it }
        }

        Question("Touchez la carte à l'endroit de l'alerte")
        MapWindow(
            picked = picked,
            onPick = { lat, lon -> picked = lat to lon },
            onTouching = { mapTouching = it },
        )
        // The hint changes once a point exists, telling the user to scroll by touching beside the
        // map.
        Text(
            text = if (picked == null)
                "Un doigt sur la carte la déplace. Pour faire défiler la page, touchez à côté de la carte."
            else
                "Point placé. Pour continuer, faites défiler la page en touchant à côté de la carte.",
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )

        // Par défaut on donne le point exact ; l'interrupteur rend la zone
        // approximative.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The flag is sent as-is in the Draft. It defaults to false, meaning the exact point.
            Switch(checked = approximate, onCheckedChange = { approximate = it })
            Text(
                text = "Zone approximative (ne désigne pas une maison)",
                modifier = Modifier.padding(start = 12.dp),
                fontSize = 18.sp,
            )
        }

        Question("Photo (facultatif)")
        // Once a photo is set, the two buttons give way to a remove option. Removing only clears
        // the URI and does not delete the captured file.
        if (photoUri == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { takePicture.launch(cameraUri) },
                    modifier = Modifier.height(52.dp),
                ) { Text(Labels.photoCamera, fontSize = 16.sp) }
                OutlinedButton(
                    onClick = {
                        pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    modifier = Modifier.height(52.dp),
                ) { Text(Labels.photoGallery, fontSize = 16.sp) }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Photo ajoutée", fontSize = 18.sp)
                TextButton({ photoUri = null }) { Text("Retirer", fontSize = 16.sp) }
            }
        }

        Spacer(Modifier.height(16.dp))
        ErrorText(ui.error)
        // The button is enabled only with a picked point and while no send is in progress. This
        // blocks repeat sends while ui.busy is true.
        BigButton(
            text = if (ui.busy) "Envoi…" else "ENVOYER L'ALERTE",
            modifier = Modifier.height(88.dp),
            enabled = picked != null && !ui.busy,
        ) {
            // The null check repeats the enabled condition, then destructures the pair into lat
            // and lon. photoUri may be null when no photo was chosen.
            picked?.let { (lat, lon) ->
                vm.send(Draft(type, ongoing, count, vehicleKind, outcome, lat, lon, approximate), photoUri)
            }
        }
        if (picked == null) {
            Text("Touchez d'abord la carte.", modifier = Modifier.padding(top = 8.dp), fontSize = 16.sp)
        }
        // This returns to the picker through the same null reset as the back press.
        TextButton(onChangeType, Modifier.align(Alignment.CenterHorizontally)) { Text("Changer de type d'alerte") }
    }
}

@Composable
private fun Question(text: String) {
    // Shared styling for every form prompt. The top padding separates consecutive question groups.
    Text(text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
}
