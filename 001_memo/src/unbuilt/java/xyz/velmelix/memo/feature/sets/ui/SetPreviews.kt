/*
 * Renders SetScreen in the design-time preview from the shared sample state, always with an empty
 * query and the ALL filter, changing only whether details are passed and whether answers are
 * hidden.
 */
package xyz.velmelix.memo.feature.sets.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import xyz.velmelix.memo.feature.sets.presentation.ItemFilter

/**
 * Shows the screen with details present and answers visible.
 */
@Preview
@Composable
fun SetScreenPreview() = SetScreen(
    state = sampleState,
    details = sampleDetails,
    selectedFilter = ItemFilter.ALL,
    query = "",
    hideAnswers = false,
    actions = SetScreenActions(),
)

/**
 * Passes null details with answers hidden.
 */
@Preview
@Composable
fun SetScreenWithoutDetailsPreview() = SetScreen(
    state = sampleState,
    details = null,
    selectedFilter = ItemFilter.ALL,
    query = "",
    hideAnswers = true,
    actions = SetScreenActions(),
)

/**
 * Takes the same inputs as the first preview except that hideAnswers is true.
 */
@Preview
@Composable
fun SetScreenWithFlagPreview() = SetScreen(
    state = sampleState,
    details = sampleDetails,
    selectedFilter = ItemFilter.ALL,
    query = "",
    hideAnswers = true,
    actions = SetScreenActions(),
)
