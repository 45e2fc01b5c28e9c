/*
 * Wraps the FSRS-5 weight vector that the scheduler reads by index, and supplies a built-in
 * default set. Construction fails fast on a wrong length, so every later w[i] lookup in the
 * scheduler stays in range.
 */
package xyz.velmelix.memo.training.learning

data class FsrsParameters(
    val w: List<Double>,
) {
    init {
        // Throws IllegalArgumentException for any size other than 19, such as an 18-item list,
        // before an instance exists.
        require(w.size == 19) { "FSRS-5 needs 19 weights, got ${w.size}" }
    }

    companion object {
        /**
         * FSRS-5 default weights.
         * w[0..3] anchor initial stability per grade; w[4..5] initial difficulty; w[6..7] difficulty
         * updates; w[8..10] success growth; w[11..14] failure; w[15..16] Hard/Easy modifiers;
         * w[17..18] short-term (same-day) stability updates.
         */
        val DEFAULT =
            FsrsParameters(
                listOf(
                    0.40255,
                    1.18385,
                    3.173,
                    15.69105,
                    7.1949,
                    0.5345,
                    1.4604,
                    0.0046,
                    1.54575,
                    0.1192,
                    1.01925,
                    1.9395,
                    0.11,
                    0.29605,
                    2.2698,
                    0.2315,
                    2.9898,
                    0.51655,
                    0.6621,
                ),
            )
    }
}
