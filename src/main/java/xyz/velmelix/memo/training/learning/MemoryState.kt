package xyz.velmelix.memo.training.learning

/**
 * Memory state of an item: its [stability] and [difficulty].
 */
data class MemoryState(val stability: Double, val difficulty: Double)
