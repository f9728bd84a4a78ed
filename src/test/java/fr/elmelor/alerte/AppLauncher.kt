/*
 * Drives the real activity under Robolectric for manual exploration. It launches MainActivity and
 * prints every text on screen. Then, for each label in the comma-separated alerte.taps property,
 * it clicks the node with that text and prints the screen again. Labels are trimmed, so
 * "Connexion, Valider" taps both.
 */
package fr.elmelor.alerte

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host, Robolectric, against the server that `alerte.server` names (see the
 * README): it only does the host's part, taps the labels listed in `alerte.taps` (comma-separated)
 * and prints what the screen shows after each step. Left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun launch() {
        ActivityScenario.launch(MainActivity::class.java)
        show("start")
        // An unset property becomes an empty string, which splits into one blank entry and is
        // filtered out; only the start screen is then printed.
        for (label in System.getProperty("alerte.taps").orEmpty().split(',').filter { it.isNotBlank() }) {
            rule.onNodeWithText(label.trim()).performClick()
            show(label.trim())
        }
    }

    private fun show(step: String) {
        // The app's requests run on other threads; their replies land on the main looper.
        repeat(6) { Thread.sleep(250); rule.waitForIdle() }
        // The unmerged tree lists each Text node on its own instead of folding it into a clickable
        // parent.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("== $step\n" + texts.joinToString("\n") { "  $it" })
    }
}
