/*
 * Exposes the extra colors and text styles as getters that read composition locals, so each caller
 * gets the values from its nearest enclosing provider.
 */
package xyz.velmelix.memo.core.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object MemoTheme {
    val extendedColors: MemoExtendedColors
        /**
         * The getter only reads a local, so it is marked read-only, which lets Compose skip group
         * bookkeeping.
         */
        @Composable
        @ReadOnlyComposable
        get() = LocalMemoExtendedColors.current

    val typeExtras: MemoTypeExtras
        @Composable
        @ReadOnlyComposable
        get() = LocalMemoTypeExtras.current
}
