/*
 * Declares three cases, ADD, FROM and TO: the time that ReminderSettings' dialog is editing.
 */
package xyz.velmelix.memo.feature.settings

internal enum class TimeTarget { ADD, FROM, TO }
