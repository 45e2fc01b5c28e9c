@file:JvmName("SyncKeyKt")

package xyz.velmelix.memo.sync

// Crockford Base32: no I, L, O, U — readable, unambiguous, and dashes group it for a human.
private const val BASE32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

internal fun encodeBase32(data: ByteArray): String {
    val out = StringBuilder()
    var buffer = 0
    var bits = 0
    for (b in data) {
        buffer = (buffer shl 8) or (b.toInt() and 0xFF)
        bits += 8
        while (bits >= 5) {
            out.append(BASE32[(buffer shr (bits - 5)) and 0x1F])
            bits -= 5
        }
        // Only the bits not yet emitted are kept, so the buffer stays within 12 bits. For example,
        // the single byte 0xFF encodes as Z then W.
        buffer = buffer and ((1 shl bits) - 1)
    }
    if (bits > 0) out.append(BASE32[(buffer shl (5 - bits)) and 0x1F])
    return out.toString()
}

/** Decodes forgiving Base32: case-folded, separators ignored; null on any foreign character. */
internal fun decodeBase32(text: String): ByteArray? {
    val out = ArrayList<Byte>()
    var buffer = 0
    var bits = 0
    for (ch in text) {
        if (ch.isWhitespace() || ch == '-') continue
        val c = ch.uppercaseChar()
        // Crockford's usual mapping for letters that look like digits.
        val value = when (c) {
            'O' -> 0
            'I', 'L' -> 1
            else -> BASE32.indexOf(c)
        }
        if (value < 0) return null
        buffer = (buffer shl 5) or value
        bits += 5
        if (bits >= 8) {
            out.add(((buffer shr (bits - 8)) and 0xFF).toByte())
            bits -= 8
        }
        buffer = buffer and ((1 shl bits) - 1)
    }
    // Fewer than eight leftover bits are dropped without a check, and separator-only text gives an
    // empty array.
    return out.toByteArray()
}
