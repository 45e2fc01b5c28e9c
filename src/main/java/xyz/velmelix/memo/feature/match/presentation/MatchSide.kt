package xyz.velmelix.memo.feature.match.presentation

/** Сторона колонки. */
enum class MatchSide { LEFT, RIGHT }
