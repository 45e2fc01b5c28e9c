/*
 * Lists the exercise kinds; isRecall marks the first four as recall and the last three as not.
 */
package xyz.velmelix.memo.training.learning

enum class TrainingMode(val isRecall: Boolean) {
    WRITE_TRANSLATION(isRecall = true),
    DICTATION(isRecall = true),
    FILL_GAP(isRecall = true),
    BUILD_SENTENCE(isRecall = true),
    FLASHCARDS(isRecall = false),
    PICK_ANSWER(isRecall = false),
    MATCH_PAIRS(isRecall = false);
}
