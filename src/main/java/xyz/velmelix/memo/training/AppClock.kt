/*
 * Supplies the current time in milliseconds through a single-method interface that a lambda can
 * implement.
 */
package xyz.velmelix.memo.training

fun interface AppClock {
    fun nowMillis(): Long
}
