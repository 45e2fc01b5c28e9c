/*
 * Decides where each imported item goes by comparing it with the existing pool by id.
 */
package xyz.velmelix.memo.training

/** Result of [mergeImport]: the merged items and how many were added, moved or kept. */
data class ImportMerge(
    val items: List<LearningItem>,
    val added: Int,
    val moved: Int,
    val kept: Int
)

/**
 * Merges a parsed import into the existing item pool:
 * - New items land in [targetSetId].
 * - An item already in another set moves only when it has never been trained
 *   ([isUntrained]); the imported version then replaces the existing one.
 * - Trained items in another set are left where they are.
 */
fun mergeImport(
    existing: List<LearningItem>,
    imported: List<LearningItem>,
    targetSetId: String,
    isUntrained: (String) -> Boolean
): ImportMerge {
    /**
     * If existing items share an id, associateBy keeps the last one.
     */
    val existingById = existing.associateBy { it.id }
    val placed = mutableListOf<LearningItem>()
    var added = 0
    var moved = 0
    var keptCount = 0
    val movedIds = mutableSetOf<String>()
    /**
     * Repeated ids in the import keep only their first occurrence.
     */
    imported.distinctBy { it.id }.forEach { item ->
        val current = existingById[item.id]
        when {
            current == null -> {
                placed += item.copy(setId = targetSetId)
                added++
            }
            // An item already in the target set is left unchanged. The imported version is dropped
            // and counted nowhere.
            current.setId == targetSetId -> Unit
            isUntrained(item.id) -> {
                placed += item.copy(setId = targetSetId)
                movedIds += item.id
                moved++
            }
            else -> keptCount++
        }
    }
    /**
     * Moved items are removed from their old place and appended with the added ones. For example,
     * untrained A in s1 imported to s2 gives A in s2 at the end, with moved=1.
     */
    return ImportMerge(
        items = existing.filterNot { it.id in movedIds } + placed,
        added = added,
        moved = moved,
        kept = keptCount
    )
}
