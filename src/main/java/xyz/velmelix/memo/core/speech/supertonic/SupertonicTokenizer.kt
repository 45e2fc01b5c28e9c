/*
 * Turns text into the model's token ids through a lookup table parsed from a JSON array of ints,
 * where each array position is a char code.
 */
package xyz.velmelix.memo.core.speech.supertonic

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * The model's vocabulary: a flat table indexed by char code that gives the token id.
 * [tokenize] drops chars outside the table and chars mapped to -1.
 */
internal class SupertonicTokenizer(private val table: IntArray) {

    fun tokenize(text: String): IntArray {
        val ids = IntArray(text.length)
        var n = 0
        for (ch in text) {
            // Codes past the table's end count as -1 and are skipped, so the result can be shorter
            // than the text; copyOf trims the unused tail.
            val id = if (ch.code in table.indices) table[ch.code] else -1
            if (id != -1) ids[n++] = id
        }
        return ids.copyOf(n)
    }

    companion object {
        fun parse(json: String): SupertonicTokenizer {
            val array = Json.parseToJsonElement(json).jsonArray
            return SupertonicTokenizer(array.map { it.jsonPrimitive.int }.toIntArray())
        }
    }
}
