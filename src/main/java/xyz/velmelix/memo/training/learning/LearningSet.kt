/*
 * Holds a learning set's identity; the set whose id equals DEFAULT_SET_ID is the default one.
 */
package xyz.velmelix.memo.training.learning

/**
 * A named group of learning items. It only holds the grouping identity.
 */
data class LearningSet(
    val id: String,
    val name: String,

    /** Wall-clock creation time, epoch millis. */
    val createdAtMillis: Long,

    /** Set-level language, or null when none is set. */
    val language: String? = null,
) {
    /**
     * Compares only the id, so renaming a set never changes it.
     */
    val isDefault: Boolean
        get() = id == DEFAULT_SET_ID

    companion object {
        const val DEFAULT_SET_ID: String = "default"
    }
}
