/*
 * Separates single-word cards from phrase cards; stableItemId puts its lowercase name into ids.
 */
package xyz.velmelix.memo.training

enum class LearningItemType { WORD, PHRASE }
