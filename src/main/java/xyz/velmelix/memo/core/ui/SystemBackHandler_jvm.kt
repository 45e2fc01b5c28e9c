/*
 * Both arguments are accepted only to match the shared expect signature.
 */
package xyz.velmelix.memo.core.ui

import androidx.compose.runtime.Composable

@Composable
fun SystemBackHandler(enabled: Boolean, onBack: () -> Unit) {
    // Desktop has no system back gesture; no-op.
}
