/*
 * A value pairing a string id with a title.
 */
package xyz.velmelix.memo.feature.adding.ui

import androidx.compose.runtime.Immutable

@Immutable
data class PasteSetOption(val id: String, val title: String)
