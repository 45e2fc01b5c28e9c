/*
 * Enum with three input modes: AUTO, TILES and KEYBOARD.
 */
package xyz.velmelix.memo.training.learning

enum class InputMode { AUTO, TILES, KEYBOARD }
