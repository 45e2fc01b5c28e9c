package xyz.velmelix.memo.feature.adding.domain

/** The script family an inference cares about. */
enum class Script { LATIN, CYRILLIC }
