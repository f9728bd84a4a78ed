/*
 * Keeps two shared row-scoped label lambdas, each rendering one Text; the back label uses 20 sp
 * while the restore label uses 18 sp.
 */
package fr.elmelor.alerte

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsModerationScreenKt {
    internal val restoreLabel: @Composable RowScope.() -> Unit = {
        Text("Rétablir", fontSize = 18.sp)
    }
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("Retour", fontSize = 20.sp)
    }
}
