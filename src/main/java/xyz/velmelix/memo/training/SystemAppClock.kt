/*
 * A private AppClock that reports wall-clock time in epoch milliseconds.
 */
package xyz.velmelix.memo.training

internal class SystemAppClock : AppClock {
    override fun nowMillis(): Long = System.currentTimeMillis()
}
