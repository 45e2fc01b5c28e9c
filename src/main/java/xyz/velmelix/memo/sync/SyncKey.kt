/*
 * Holds a fixed 32-byte sync key and converts it to and from recovery text that a person types.
 * Encoding appends a two-byte checksum, Base32-encodes the 34 bytes and joins five-character
 * groups with dashes. Parsing decodes the text, checks its length and recomputes the checksum
 * before it builds the key.
 */
package xyz.velmelix.memo.sync

import java.util.Arrays

/**
 * The secret for server-stored sync: 32 random bytes, shown and entered as a grouped Base32 recovery key
 * with a checksum.
 */
class SyncKey(bytes: ByteArray) {
    /**
     * Copied, so later changes to the caller's array do not alter this key.
     */
    val bytes: ByteArray = bytes.copyOf()

    init {
        require(bytes.size == SIZE) { "A sync key is $SIZE bytes" }
    }

    /** The grouped, checksummed text shown to the user to keep somewhere safe. */
    fun toRecoveryText(): String = encodeBase32(bytes + checksum(bytes)).chunked(GROUP).joinToString("-")

    override fun equals(other: Any?): Boolean = other is SyncKey && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    override fun toString(): String = "SyncKey(…)"

    companion object {
        const val SIZE = 32
        private const val GROUP = 5
        private const val CHECK_SIZE = 2

        /** A fresh key from [crypto]'s random bytes. */
        fun generate(crypto: SyncCrypto): SyncKey = SyncKey(crypto.randomBytes(SIZE))

        /**
         * Parses user-entered recovery text (spaces/dashes ignored), or null when the characters are not
         * the sync key's alphabet, the length is wrong, or the checksum rejects a mistyped key.
         */
        fun fromRecoveryText(text: String): SyncKey? {
            val data = decodeBase32(text) ?: return null
            // 34 bytes encode as 55 characters, or 11 groups of five. Decoding 55 characters
            // yields 34 bytes, and the three padding bits are dropped.
            if (data.size != SIZE + CHECK_SIZE) return null
            val key = data.copyOfRange(0, SIZE)
            if (!checksum(key).contentEquals(data.copyOfRange(SIZE, data.size))) return null
            return SyncKey(key)
        }

        /** A tiny fletcher-style sum: enough to catch mistyped characters, not an integrity primitive. */
        private fun checksum(data: ByteArray): ByteArray {
            var s1 = 0
            var s2 = 0
            for (b in data) {
                s1 = (s1 + (b.toInt() and 0xFF)) % 255
                s2 = (s2 + s1) % 255
            }
            // Both sums stay below 255, so each fits in one byte, with s2 stored first.
            return byteArrayOf(s2.toByte(), s1.toByte())
        }
    }
}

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
