package xyz.velmelix.memo.training.learning

/** Keeps the active set only in memory. */
class InMemoryActiveSetStore(
    override var activeSetId: String? = null,
    override var activatedAt: Map<String, Long> = emptyMap(),
) : ActiveSetStore
