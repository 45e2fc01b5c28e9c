/*
 * Converts an Inbox entry plus a translation into a learning item, and makes 32-character hex ids.
 * Masking each byte with 0xFF turns -1 into "ff", and padding keeps 10 as "0a".
 */
package xyz.velmelix.memo.feature.adding.domain

import kotlin.random.Random
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.stableItemId

/**
 * Turns an Inbox entry into a learning item with the trimmed [back] as its translation,
 * marked to be learned soon from [nowMillis].
 */
fun InboxEntry.toItem(back: String, type: LearningItemType, nowMillis: Long): LearningItem {
    val translation = back.trim()
    // Whitespace-only input fails here with IllegalArgumentException, so no item gets an empty
    // back.
    require(translation.isNotEmpty()) { "An Inbox entry needs a translation to become an item" }

    return LearningItem(
        id = stableItemId(type, front, translation),
        type = type,
        front = front,
        back = translation,
        example = example,
        setId = setId,
        learnSoonAt = nowMillis,
    )
}

/**
 * Sixteen random bytes from [random] as lowercase hex.
 */
fun randomHexId(random: Random = Random.Default): String =
    random.nextBytes(16).joinToString("") { byte -> (byte.toInt() and 0xFF).toString(16).padStart(2, '0') }
