package xyz.velmelix.memo.feature.adding.domain

/**
 * Data for a new inbox entry, before it gets an id and a creation time.
 *
 * @property setId target set
 */
data class InboxDraft(
  val setId: String,
  val front: String,
  val example: String?,
  val source: String? = null,
)
