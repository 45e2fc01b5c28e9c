/*
 * Fixed results a set rename reports, with OK meaning success.
 */
package xyz.velmelix.memo.training.learning

enum class RenameSetResult { OK, EMPTY, DUPLICATE, NOT_FOUND }
