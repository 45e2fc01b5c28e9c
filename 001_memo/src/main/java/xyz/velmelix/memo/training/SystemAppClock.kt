/*
 * A private AppClock that reports wall-clock time in epoch milliseconds.
 */
package xyz.velmelix.memo.training

private class SystemAppClock : AppClock {
    override fun nowMillis(): Long = System.currentTimeMillis()
}
