/*
 * Compose screens for the account steps: the welcome screen, entering a transfer code on a new
 * phone, showing a transfer code on the old phone, and choosing a pseudo. Each screen only reads a
 * UiState and sends user actions to AppViewModel, or to the onSave callback for the pseudo. Typed
 * text stays in local remembered state until a button passes it on. While state.busy is true, the
 * main actions are switched off, and state.error is shown through ErrorText on every screen.
 */
package fr.elmelor.alerte

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// =====================================================================================
// Inscrire / Connexion.
// =====================================================================================

@Composable
fun WelcomeScreen(state: UiState, model: AppViewModel) {
    // verticalScroll lets the column scroll when its text and buttons are taller than the screen,
    // so the lower buttons can still be reached.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Title("Alerte Elmelor")
        Text(
            "Prévenez tout le village en quelques secondes.",
            fontSize = 20.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(vertical = 24.dp),
        )

        // The info message is drawn only when state.info is non-null; otherwise nothing takes its
        // place.
        state.info?.let {
            Text(it, fontSize = 18.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(bottom = 16.dp))
        }
        ErrorText(state.error)

        // While state.busy is true, the button below shows "Un instant…" and is disabled, so
        // begin() cannot be started again from here until the model clears busy.
        Spacer(Modifier.height(8.dp))

        // Bouton unique : le compte est retrouvé tout seul sur ce téléphone.
        BigButton(
            text = if (state.busy) "Un instant…" else "Connexion",
            enabled = !state.busy,
            onClick = { model.begin() },
        )
        Text(
            "Première fois, ou appli réinstallée : touchez « Connexion ». " +
                "Votre compte est retrouvé tout seul sur ce téléphone.",
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp),
        )

        // This button is also disabled while busy, so the user cannot move to the transfer screen
        // while begin() is still running.
        OutlinedButton(
            onClick = model::openTransferIn,
            enabled = !state.busy,
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(top = 8.dp),
        ) { Text("J'ai déjà un compte", fontSize = 20.sp) }
        Text(
            "Nouveau téléphone : récupérez votre compte avec le code affiché sur l'ancien.",
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp),
        )

        Text(
            "Pas d'e-mail, pas de mot de passe : votre compte est lié à ce téléphone. " +
                "Seul votre pseudo est visible.",
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 24.dp),
        )
    }
}

// -------------------------------------------------------------------------------------
// Récupérer une session sur un NOUVEAU téléphone, à partir du code affiché par l'ancien.
// Une seule case, en majuscules.
// -------------------------------------------------------------------------------------

@Composable
fun TransferInScreen(state: UiState, model: AppViewModel) {
    // The system back gesture calls backToWelcome, the same as the "Retour" button at the bottom,
    // rather than using the default back behaviour.
    BackHandler(onBack = model::backToWelcome)
    // The typed code is held only in this screen's remembered state; the model receives it only
    // when "Valider" is tapped.
    var code by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Title("Récupération de compte")
        Text(
            "Sur votre ancien téléphone, ouvrez l'appli et touchez " +
                "« Changer de téléphone » : un code s'affiche. Tapez-le ici.",
            fontSize = 20.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
        )
        Text(
            "Si ce téléphone a déjà un compte, il sera remplacé par le compte récupéré.",
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = 16.dp),
        )

        // take(12) cuts any longer input, so pasting 15 characters keeps only the first 12.
        // Characters capitalization only asks the keyboard for capitals, so lowercase text can
        // still reach the field.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.take(12) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Code reçu sur l'ancien téléphone", fontSize = 18.sp) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
        )

        ErrorText(state.error)

        Spacer(Modifier.height(16.dp))
        // The button is enabled only when nothing is busy and transferCodeIsComplete accepts the
        // current text. The code is passed to redeemTransferCode exactly as typed.
        BigButton(
            text = if (state.busy) "Un instant…" else "Valider",
            enabled = !state.busy && transferCodeIsComplete(code),
            onClick = { model.redeemTransferCode(code) },
        )

        // Same action as the back gesture set by BackHandler above.
        TextButton(onClick = model::backToWelcome) { Text("Retour") }
    }
}

// -------------------------------------------------------------------------------------
// Afficher le code de transfert sur l'ANCIEN téléphone.
// Cet écran ne déconnecte pas ce téléphone.
// -------------------------------------------------------------------------------------

@Composable
fun TransferOutScreen(state: UiState, model: AppViewModel) {
    // Both the back gesture and the bottom button call model.back.
    BackHandler(onBack = model::back)

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Title("Changer de téléphone")
        Text(
            "Sur le nouveau téléphone : installez l'appli, touchez " +
                "« J'ai déjà un compte » et tapez ce code.",
            fontSize = 20.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(vertical = 20.dp),
        )
        ErrorText(state.error)

        // If state.transferCode is set, it is shown. Without a code, "…" appears while there is no
        // error, as a waiting sign. With an error, an empty string is shown so that only the error
        // text is visible. Example: transferCode = null and error = "x" gives "".
        val shown = state.transferCode ?: if (state.error == null) "…" else ""
        Text(
            shown,
            fontSize = 44.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            color = Red,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(vertical = 16.dp),
        )

        Text(
            "Valable 10 minutes, utilisable une seule fois. Dès que le nouveau " +
                "téléphone l'a utilisé, ce téléphone ne sera plus relié à votre compte.",
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = 24.dp),
        )

        // This button only calls back, so this phone stays connected, as the header comment says.
        OutlinedButton(
            onClick = model::back,
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp),
        ) { Text("C'est fait, j'ai le code du nouveau téléphone", fontSize = 20.sp) }
    }
}

/**
 * Unlike the other screens, this one has no Column of its own, so the caller's container decides
 * how the title, text, field and button are laid out.
 */
@Composable
fun PseudoScreen(state: UiState, onSave: (String) -> Unit) {
    // The pseudo is kept locally until "Valider" is tapped; nothing reaches the model or onSave
    // before then.
    var pseudo by remember { mutableStateOf("") }
    Title("Choisissez votre pseudo")
    Text(
        "C'est le seul nom que les autres verront.",
        fontSize = 20.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.padding(vertical = 24.dp),
    )

    // take(20) limits the pseudo to 20 characters, and capitalization None leaves letter case to
    // the user.
    OutlinedTextField(
        value = pseudo,
        onValueChange = { pseudo = it.take(20) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Pseudo", fontSize = 18.sp) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None),
    )

    ErrorText(state.error)

    Spacer(Modifier.height(16.dp))
    // Enabled only when not busy and the trimmed pseudo has at least 3 characters. For example, "
    // ab " trims to "ab" (2 characters) and stays disabled, while "abc" enables it. onSave
    // receives the untrimmed text.
    BigButton(
        text = "Valider",
        enabled = !state.busy && pseudo.trim().length >= 3,
        onClick = { onSave(pseudo) },
    )
}
