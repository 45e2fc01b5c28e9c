/*
 * Implements SyncCrypto with the JDK's AES-GCM. seal encrypts and appends a 128-bit tag. open
 * checks that tag against the key, nonce and associated data, and turns any
 * GeneralSecurityException into SyncDecryptionException. The key length selects the AES variant:
 * 16, 24 or 32 bytes.
 */
package xyz.velmelix.memo.sync

import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object JavaSyncCrypto : SyncCrypto {
    private val random: SecureRandom = SecureRandom()

    /**
     * Fills a new array of the requested size from the shared SecureRandom.
     */
    override fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

    override fun seal(
        key: ByteArray,
        nonce: ByteArray,
        plain: ByteArray,
        associated: ByteArray
    ): ByteArray = cipher(Cipher.ENCRYPT_MODE, key, nonce, associated).doFinal(plain)

    override fun open(
        key: ByteArray,
        nonce: ByteArray,
        sealed: ByteArray,
        associated: ByteArray
    ): ByteArray =
        try {
            cipher(Cipher.DECRYPT_MODE, key, nonce, associated).doFinal(sealed)
        } catch (error: GeneralSecurityException) {
            throw SyncDecryptionException("Sync file cannot be decrypted", error)
        }

    /**
     * A new Cipher per call means no Cipher state is shared between calls or threads.
     */
    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray, associated: ByteArray): Cipher =
        Cipher.getInstance(TRANSFORMATION).apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            updateAAD(associated)
        }

    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val TAG_BITS = 128
}
