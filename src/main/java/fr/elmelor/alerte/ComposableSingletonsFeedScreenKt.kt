/*
 * Holds fixed label lambdas, each a composable with a RowScope receiver that draws a single Text
 * at 18 sp, so callers can pass them wherever row-scoped content is expected. The three copies
 * render the same strings as the first three.
 */
package fr.elmelor.alerte

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsFeedScreenKt {
    /**
     * Being vals on an object, these lambdas are created once and shared by every caller instead
     * of being rebuilt on each use.
     */
    internal val downloadLabel: @Composable RowScope.() -> Unit = {
        Text("Télécharger", fontSize = 18.sp)
    }
    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text("Plus tard", fontSize = 18.sp)
    }
    internal val enableLabel: @Composable RowScope.() -> Unit = {
        Text("Activer", fontSize = 18.sp)
    }
    /**
     * Repeats the labels of downloadLabel to enableLabel as separate instances.
     */
    internal val downloadLabelCopy: @Composable RowScope.() -> Unit = {
        Text("Télécharger", fontSize = 18.sp)
    }
    internal val laterLabelCopy: @Composable RowScope.() -> Unit = {
        Text("Plus tard", fontSize = 18.sp)
    }
    internal val enableLabelCopy: @Composable RowScope.() -> Unit = {
        Text("Activer", fontSize = 18.sp)
    }
}
