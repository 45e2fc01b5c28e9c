package xyz.velmelix.memo.feature.adding.domain

/**
 * The detected format of the input.
 */
enum class ParseFormat { JSON, APRENZO_TXT, PLAIN }
