/*
 * Supplies five shared label lambdas, each a composable with a RowScope receiver that renders a
 * single Text at 18 sp.
 */
package fr.elmelor.alerte

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsNewReportScreenKt {
    /**
     * Being a val on an object, each lambda here is created once and reused by every caller.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Annuler", fontSize = 18.sp)
    }
    internal val cameraLabel: @Composable RowScope.() -> Unit = {
        Text("Prendre", fontSize = 18.sp)
    }
    internal val galleryLabel: @Composable RowScope.() -> Unit = {
        Text("Choisir", fontSize = 18.sp)
    }
    internal val removeLabel: @Composable RowScope.() -> Unit = {
        Text("Retirer", fontSize = 18.sp)
    }
    internal val changeTypeLabel: @Composable RowScope.() -> Unit = {
        Text("Changer de type", fontSize = 18.sp)
    }
}
