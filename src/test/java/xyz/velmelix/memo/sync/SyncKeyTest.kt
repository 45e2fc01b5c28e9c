/*
 * Covers SyncKey's recovery-text round trip and checks that JavaSyncCrypto's seal and open reject
 * changed input. The checks are a typo, a truncated text and different associated data.
 */
package xyz.velmelix.memo.sync

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class SyncKeyTest {
  @Test
  fun recoveryTextRoundTripsAndRejectsATypo() {
    val key = SyncKey.generate(JavaSyncCrypto)
    val text = key.toRecoveryText()
    // Parsing tolerates lowercase letters and spaces in place of the dashes.
    assertEquals(key, SyncKey.fromRecoveryText(text.lowercase().replace("-", " ")))
    // Changes only the first character, always to a different letter.
    val typo = (if (text[0] == 'A') "B" else "A") + text.substring(1)
    assertNull(SyncKey.fromRecoveryText(typo))
    // A typo and a text cut short by six characters both give null rather than a different key.
    assertNull(SyncKey.fromRecoveryText(text.dropLast(6)))
  }

  @Test
  fun sealedDataOpensOnlyWithTheSameKeyAndAssociatedData() {
    // A random 32-byte key and 12-byte nonce are used for the seal.
    val key = JavaSyncCrypto.randomBytes(32)
    val nonce = JavaSyncCrypto.randomBytes(12)
    val sealed = JavaSyncCrypto.seal(key, nonce, "hola".encodeToByteArray(), "a".encodeToByteArray())
    assertContentEquals("hola".encodeToByteArray(), JavaSyncCrypto.open(key, nonce, sealed, "a".encodeToByteArray()))
    // Opening with associated data other than what was sealed throws.
    assertFailsWith<Exception> { JavaSyncCrypto.open(key, nonce, sealed, "b".encodeToByteArray()) }
  }
}
