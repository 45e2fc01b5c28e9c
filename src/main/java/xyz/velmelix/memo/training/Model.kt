/*
 * Derives a repeatable card id from type, front and back, ignoring letter case and surrounding
 * spaces.
 */
package xyz.velmelix.memo.training

import kotlin.math.absoluteValue

fun stableItemId(type: LearningItemType, front: String, back: String): String {
    val key = "${type.name.lowercase()}|${front.trim().lowercase()}|${back.trim().lowercase()}"
    return "li_${(key.hashCode()).absoluteValue}"
}
