/*
 * Supplies a fixed starter deck of two English–Ukrainian words and two phrases, each with an
 * example sentence and tags.
 */
package xyz.velmelix.memo.training

/**
 * Each id is built by stableItemId from the same type, front and back passed to the constructor,
 * so a seed card gets the same id as any card made from identical text; setId stays "default" and
 * learnSoonAt null.
 */
fun seedLearningItems(): List<LearningItem> = listOf(
    LearningItem(stableItemId(LearningItemType.WORD, "apple", "яблуко"), LearningItemType.WORD, "apple", "яблуко", example = "I ate an apple.", tags = setOf("food", "basic")),
    LearningItem(stableItemId(LearningItemType.WORD, "book", "книга"), LearningItemType.WORD, "book", "книга", example = "This book is interesting.", tags = setOf("basic")),
    LearningItem(stableItemId(LearningItemType.PHRASE, "How are you?", "Як справи?"), LearningItemType.PHRASE, "How are you?", "Як справи?", example = "Hi, how are you today?", tags = setOf("daily")),
    LearningItem(stableItemId(LearningItemType.PHRASE, "See you later", "Побачимось пізніше"), LearningItemType.PHRASE, "See you later", "Побачимось пізніше", example = "Thanks, see you later.", tags = setOf("daily")),
)
