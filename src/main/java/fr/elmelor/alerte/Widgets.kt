/*
 * Holds the visual pieces every screen is built from: the alert red, a colour per alert type, and
 * large-text composables for titles, errors, wide buttons, single-choice rows and confirmation
 * dialogs. None of them keeps state. Each takes its values and callbacks from the caller, so a
 * choice or a dialog only changes when the caller updates its own state inside the callback it
 * passed. Any type code other than the three named ones gets the same fallback colour.
 */
package fr.elmelor.alerte

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Éléments communs à tous les écrans : gros textes, gros boutons.

/** Rouge d'alerte (même teinte que les épingles de la carte). */
val Red = Color(0xFFC62828)

/** Une couleur par type d'alerte de [Labels.types]. */
fun typeColor(type: String): Color = when (type) {
    "vehicle" -> Color(0xFF1565C0)
    "person" -> Color(0xFFE65100)
    "burglary" -> Red
    else -> Color(0xFF455A64)
}

/**
 * Screen heading: large, bold, centred across the full width, with space above it.
 */
@Composable
fun Title(text: String) {
    Text(
        text,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
    )
}

/** Message d'erreur en rouge ; rien si [message] est null. */
@Composable
fun ErrorText(message: String?) {
    // Returning early emits nothing, so no empty space is reserved when there is no error.
    if (message == null) return
    Text(message, color = Red, fontSize = 18.sp, modifier = Modifier.padding(vertical = 8.dp))
}

/** Bouton pleine largeur, rouge, au texte large. */
@Composable
fun BigButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // fillMaxWidth and the 64 dp minimum height are chained after the caller's modifier. A
    // caller's modifier therefore adds to them and does not replace them.
    Button(
        onClick = onClick,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = Red, contentColor = Color.White),
        modifier = modifier.fillMaxWidth().heightIn(min = 64.dp),
    ) { Text(text, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
}

/** Choix unique parmi des (code, libellé) : le choix courant est plein, les autres en contour. */
@Composable
fun ChoiceRow(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // Every option gets an equal share of the width through weight(1f). More options make each
    // button narrower; they never wrap onto a second line.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (code, label) ->
            val m = Modifier.weight(1f).heightIn(min = 56.dp)
            // One label lambda serves both button kinds, so a filled choice and an outlined choice
            // differ only in their fill.
            val content: @Composable () -> Unit = { Text(label, fontSize = 16.sp, textAlign = TextAlign.Center) }
            // Tapping the current choice calls onSelect again with the same code. If no code
            // equals selected, every option is drawn outlined.
            if (code == selected) Button({ onSelect(code) }, m) { content() }
            else OutlinedButton({ onSelect(code) }, m) { content() }
        }
    }
}

/**
 * Tapping outside the dialog or pressing back calls onDismiss, exactly as the Annuler button does;
 * only the OK button calls onOk.
 */
@Composable
fun ConfirmDialog(title: String, text: String, okLabel: String, onOk: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text, fontSize = 18.sp) },
        confirmButton = { TextButton(onOk) { Text(okLabel, fontSize = 18.sp) } },
        dismissButton = { TextButton(onDismiss) { Text("Annuler", fontSize = 18.sp) } },
    )
}
