/*
 * Each voice's gender and number are read back from its enum name.
 */
package xyz.velmelix.memo.training.learning

/** Synthesis voices; the letter gives the gender, the digit the number. */
enum class NeuralVoice {
    F1, F2, F3, F4, F5, M1, M2, M3, M4, M5;

    val isFemale: Boolean get() = name.startsWith("F")
    /**
     * Drops the first letter and parses the rest, so M3 gives 3.
     */
    val number: Int get() = name.drop(1).toInt()
}
