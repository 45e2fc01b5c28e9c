/*
 * Lists the six CEFR language levels in order, A1 up to C2.
 */
package xyz.velmelix.memo.feature.adding.domain

enum class CefrLevel { A1, A2, B1, B2, C1, C2 }
