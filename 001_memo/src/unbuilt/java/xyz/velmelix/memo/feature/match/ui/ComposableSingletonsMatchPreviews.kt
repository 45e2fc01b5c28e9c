/*
 * Holds six fixed composable lambdas that each call Content with wrongState, summaryState or
 * boardState and a boolean flag, so every state appears once with true and once with false; as
 * top-level vals, each is built once and reused.
 */
package xyz.velmelix.memo.feature.match.ui

import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:property-naming")
internal val `lambda$245216278`: @Composable (() -> Unit) =
    { Content(wrongState, false) }

@Suppress("ktlint:standard:property-naming")
internal val `lambda$899492157`: @Composable (() -> Unit) =
    { Content(summaryState, false) }

@Suppress("ktlint:standard:property-naming")
internal val `lambda$1066308303`: @Composable (() -> Unit) =
    { Content(boardState, true) }

@Suppress("ktlint:standard:property-naming")
internal val `lambda$1827961832`: @Composable (() -> Unit) =
    { Content(wrongState, true) }

@Suppress("ktlint:standard:property-naming")
internal val `lambda$1499546767`: @Composable (() -> Unit) =
    { Content(summaryState, true) }

@Suppress("ktlint:standard:property-naming")
internal val `lambda$-516437251`: @Composable (() -> Unit) =
    { Content(boardState, false) }
