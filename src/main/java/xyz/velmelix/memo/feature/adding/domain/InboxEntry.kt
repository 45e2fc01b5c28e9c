package xyz.velmelix.memo.feature.adding.domain

/**
 * Word waiting in the inbox before it becomes a card.
 *
 * @property id   inbox row identifier
 * @property setId target set
 * @property front word itself as entered (card front)
 * @property example example for the word, see [InboxDraft.example]
 * @property source source of the word, see [InboxDraft.source]
 * @property createdAtMillis creation moment
 */
data class InboxEntry(
    val id: String,
    val setId: String,
    val front: String,
    val example: String? = null,
    val source: String? = null,
    val createdAtMillis: Long,
)
