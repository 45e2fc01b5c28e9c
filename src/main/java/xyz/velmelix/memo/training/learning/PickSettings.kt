/*
 * Settings holding a single option count, which defaults to four when omitted.
 */
package xyz.velmelix.memo.training.learning

data class PickSettings(val optionCount: Int = 4)
