package xyz.velmelix.memo.training.learning

/** Whether a card is for reviewing or for learning. */
enum class CardKind { REVIEW, LEARN }
