/*
 * Hosts the whole app in one Compose tree. It collects AppViewModel's state and shows the
 * composable that matches state.screen, passing the model so each screen calls back into it. A
 * notification's report id is handed to the model's openReport, whether it arrives in the launch
 * intent or in a later intent delivered to onNewIntent. The osmdroid user agent is set before any
 * content is composed, so the map screens use it from their first tile request.
 */
package fr.elmelor.alerte

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.osmdroid.config.Configuration

/** Seule activité : affiche l'écran que nomme [UiState.screen]. */
class MainActivity : ComponentActivity() {

    /**
     * Created on first access and kept across configuration changes, so the state and any report
     * already opened survive a rotation. Every screen shares this one instance.
     */
    private val model: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated (rotation): the report was already handed over.
        if (savedInstanceState == null) openFromNotification(intent)
        // The map's tile servers refuse osmdroid's default user agent.
        Configuration.getInstance().userAgentValue = packageName
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Collecting with the lifecycle stops updates while the activity is stopped.
                    // Each new state recomposes the when below, so switching screens only takes
                    // the model changing state.screen.
                    val state by model.state.collectAsStateWithLifecycle()
                    // Welcome, transfer and pseudo screens have no padding of their own.
                    val padded = Modifier.padding(24.dp)
                    // Feed, new report, detail and moderation get the whole surface and lay
                    // themselves out. The other screens are wrapped in the 24 dp padding.
                    when (state.screen) {
                        Screen.LOADING -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                            Text("Chargement…", fontSize = 20.sp)
                        }
                        Screen.WELCOME -> Box(padded) { WelcomeScreen(state, model) }
                        Screen.TRANSFER_IN -> Box(padded) { TransferInScreen(state, model) }
                        Screen.TRANSFER_OUT -> Box(padded) { TransferOutScreen(state, model) }
                        Screen.PSEUDO -> Column(padded, horizontalAlignment = Alignment.CenterHorizontally) {
                            // The pseudo screen receives only the save callback, not the whole
                            // model.
                            PseudoScreen(state, model::savePseudo)
                        }
                        Screen.FEED -> FeedScreen(state, model)
                        Screen.NEW -> NewReportScreen(state, model)
                        // With no selected alert, DETAIL draws nothing on the surface until the
                        // state changes.
                        Screen.DETAIL -> state.selected?.let { DetailScreen(state, it, model) }
                        Screen.MODERATION -> ModerationScreen(state, model)
                    }
                }
            }
        }
    }

    /** singleTop : un tap sur une notification arrive ici quand l'appli est déjà ouverte. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This runs on the instance already on screen, so the savedInstanceState guard of onCreate
        // does not apply.
        openFromNotification(intent)
    }

    /** Une notification (FcmService) porte l'alerte à ouvrir dans l'extra "report_id". */
    private fun openFromNotification(intent: Intent?) {
        // A missing extra, or one that is not a whole number such as "abc", gives null and is
        // ignored. The extra "2" opens report 2.
        intent?.getStringExtra("report_id")?.toLongOrNull()?.let(model::openReport)
    }
}
