package xyz.velmelix.memo.feature.match.presentation

/** Состояние плитки. */
enum class MatchTileState { DEFAULT, SELECTED, CORRECT, WRONG, DONE }
