/*
 * Declares three cases, ADD, FROM and TO, visible only within this file.
 */
package xyz.velmelix.memo.feature.settings

internal enum class TimeTarget { ADD, FROM, TO }
