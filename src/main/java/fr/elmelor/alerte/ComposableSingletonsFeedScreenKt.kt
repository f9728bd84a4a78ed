package fr.elmelor.alerte

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each val is built once, when the object is first used, so callers share one instance of each
 * label lambda.
 */
internal object ComposableSingletonsFeedScreenKt {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text("Télécharger", fontSize = 18.sp)
    }
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text("Plus tard", fontSize = 18.sp)
    }
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text("Activer", fontSize = 18.sp)
    }
    /**
     * Repeats the labels of lambda_1 to lambda_3 as separate instances.
     */
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text("Télécharger", fontSize = 18.sp)
    }
    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text("Plus tard", fontSize = 18.sp)
    }
    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text("Activer", fontSize = 18.sp)
    }
}
