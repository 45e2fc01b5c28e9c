/*
 * Turns parsed paste rows into an import. planRows gives each row a status against the existing
 * items, and includedByDefault and canInclude decide which rows can be checked. buildAddChanges
 * then collects the checked rows into an AddChanges. Fronts are compared trimmed and lowercased,
 * while ids come from stableItemId over type, front and translation.
 */
package xyz.velmelix.memo.feature.adding.domain

import xyz.velmelix.memo.feature.training.presentation.answerVariants
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.stableItemId

/**
 * Classifies the parsed rows against the existing items: the same front in the target set merges
 * translations or is a duplicate, and an identical item in another set is moved when
 * [isUntrained] holds for it, otherwise reported as being in that other set.
 */
fun planRows(
    rows: List<ParsedRow>,
    existing: List<LearningItem>,
    targetSetId: String,
    isUntrained: (String) -> Boolean,
): List<PlannedRow> {
    // Keyed by trimmed, lowercased front; if two target-set items share a key, the later one wins.
    val existingInSet = existing.filter { it.setId == targetSetId }.associateBy { it.front.frontKey() }
    val existingById = existing.associateBy { it.id }
    // Maps each front key to the line number of the first row that used it, for RepeatedInPaste.
    val seenKeys = mutableMapOf<String, Int>()
    return rows.map { row ->
        val key = row.front.frontKey()
        val back = row.back
        val status = when {
            row.issue != null -> RowStatus.Issue(row.issue)
            key in seenKeys -> RowStatus.RepeatedInPaste(seenKeys.getValue(key))
            // Without a translation there is no id to match across sets, so only the target set is
            // checked.
            back == null -> existingInSet[key]?.let { RowStatus.Duplicate(it) } ?: RowStatus.ToInbox
            else -> {
                // A match in the target set wins over an identical item elsewhere; when merging
                // adds nothing, the row is a Duplicate.
                val sameFront = existingInSet[key]
                val identical = existingById[itemIdOf(row, back)]
                when {
                    sameFront != null -> mergeTranslations(sameFront, back)
                        ?.let { RowStatus.MergeTranslations(sameFront, it) }
                        ?: RowStatus.Duplicate(sameFront)
                    // isUntrained is only asked about an item that was actually found.
                    identical != null && isUntrained(identical.id) -> RowStatus.MoveFromSet(identical)
                    identical != null -> RowStatus.InOtherSet(identical)
                    else -> RowStatus.New
                }
            }
        }
        // Runs for every row, issue rows included, so a later row with the same front counts as
        // repeated; getOrPut keeps the first line number.
        seenKeys.getOrPut(key) { row.lineNo }
        PlannedRow(row, status)
    }
}

/** Rows that start checked: new items, moves and Inbox entries. */
val RowStatus.includedByDefault: Boolean
    get() = this is RowStatus.New || this is RowStatus.MoveFromSet || this is RowStatus.ToInbox

/** Rows that can be checked at all; merges can be, but start unchecked. */
val RowStatus.canInclude: Boolean
    get() = includedByDefault || this is RowStatus.MergeTranslations

/** Collects the included rows into one write-set toward [targetSetId]; rows without a
 *  translation go to its Inbox.
 */
fun buildAddChanges(
    planned: List<PlannedRow>,
    targetSetId: String,
    included: (Int) -> Boolean,
): AddChanges {
    val newItems = mutableListOf<LearningItem>()
    val moved = mutableListOf<LearningItem>()
    val merged = mutableListOf<Pair<LearningItem, LearningItem>>()
    val inbox = mutableListOf<InboxDraft>()
    // included gets the row's position in planned, not its line number; rows that can't be
    // included are skipped whatever it returns.
    planned.forEachIndexed { index, row ->
        if (!row.status.canInclude || !included(index)) return@forEachIndexed
        when (val status = row.status) {
            is RowStatus.New -> newItems += row.row.toItem(targetSetId)
            is RowStatus.MoveFromSet -> moved += status.existing.copy(setId = targetSetId)
            is RowStatus.MergeTranslations -> merged += status.existing to status.merged
            // Inbox drafts keep the front and example; tags are dropped.
            RowStatus.ToInbox -> inbox += InboxDraft(targetSetId, row.row.front, row.row.example)
            else -> Unit
        }
    }
    return AddChanges(newItems, moved, merged, inbox)
}

/**
 * Adds the translations from [back] that [existing] doesn't have yet, compared case-insensitively.
 * Returns null when nothing new would be added.
 */
fun mergeTranslations(existing: LearningItem, back: String): LearningItem? {
    val have = answerVariants(existing.back, existing.type)
    // known grows as variants are added, so a repeat within back is added once: with 'cat' held,
    // 'Cat, kitty, Kitty' adds only 'kitty'.
    val known = have.map { it.lowercase() }.toMutableSet()
    val added = answerVariants(back, existing.type).filter { known.add(it.lowercase()) }
    if (added.isEmpty()) return null
    val separator = if (existing.type == LearningItemType.WORD) ", " else "; "
    // Existing variants keep their order and new ones are appended.
    return existing.copy(back = (have + added).joinToString(separator))
}

fun ParsedRow.toItem(setId: String): LearningItem {
    // Only New rows reach this from buildAddChanges, and those always have a translation; a null
    // back throws.
    val answer = requireNotNull(back) { "A row without a translation goes to the Inbox" }
    return LearningItem(
        id = itemIdOf(this, answer),
        type = type,
        front = front,
        back = answer,
        example = example,
        tags = tags,
        setId = setId,
    )
}

private fun itemIdOf(row: ParsedRow, back: String): String =
    stableItemId(row.type, row.front, back)

private fun String.frontKey(): String = trim().lowercase()
