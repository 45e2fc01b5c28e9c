/*
 * Defines the two outcomes a press can end with: a tap or a cancellation.
 */
package xyz.velmelix.memo.feature.tiles.ui

internal enum class Press { TAP, CANCEL }
