package xyz.velmelix.memo.feature.sets.domain

import xyz.velmelix.memo.training.LearningItem

/**
 * The data-only shape that crosses the share boundary: a set's title, its language, and its
 * materials.
 */
data class SetExport(
    /** The set's human name. The default file name uses it. */
    val title: String,
    /** Optional language tag the set was classed under. */
    val language: String?,
    val items: List<LearningItem>,
)
