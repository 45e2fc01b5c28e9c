/*
 * Reads a voice style JSON object into two flat float arrays of fixed shape.
 */
package xyz.velmelix.memo.core.speech.supertonic

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A style voice embedding for Supertonic: `style_ttl` is a [50 × 256] matrix, `style_dp` a
 * [8 × 16] matrix. Stored row-major flattened.
 */
internal class SupertonicVoiceStyle(val ttl: FloatArray, val dp: FloatArray) {
    companion object {
        fun parse(json: String): SupertonicVoiceStyle {
            val root = Json.parseToJsonElement(json).jsonObject
            fun flat(key: String, tokens: Int, dim: Int): FloatArray {
                // Only the first batch entry of each key's data is read, and a missing key throws.
                // Rows or columns beyond the fixed shape are ignored, while shorter ones fail with
                // an index error.
                val rows = root.getValue(key).jsonObject.getValue("data").jsonArray[0].jsonArray
                val out = FloatArray(tokens * dim)
                for (i in 0 until tokens) {
                    val row = rows[i].jsonArray
                    // Element (i, j) lands at i × dim + j, so row 2, column 5 of style_dp goes to
                    // index 37.
                    for (j in 0 until dim) out[i * dim + j] = row[j].jsonPrimitive.float
                }
                return out
            }
            return SupertonicVoiceStyle(
                flat("style_ttl", STYLE_TTL_TOKENS, STYLE_TTL_DIM),
                flat("style_dp", STYLE_DP_TOKENS, STYLE_DP_DIM),
            )
        }
    }
}
