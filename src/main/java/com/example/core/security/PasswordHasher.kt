/*
 * Password hashing and plain SHA-256 digests. Passwords are stored as
 * "pbkdf2_sha256$<iterations>$<salt hex>$<hash hex>": a random 16-byte salt and PBKDF2 with
 * HMAC-SHA256, so the same password gives a different string each time and verification reads
 * the salt and iteration count back from the stored string. sha256Hex digests UTF-8 text for
 * integrity checks, and sha256Short cuts that digest to a short upper-case code.
 */
package com.example.core.security

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object PasswordHasher {
    private const val PREFIX = "pbkdf2_sha256"
    private const val ITERATIONS = 120_000
    private const val SALT_BYTES = 16
    private const val HASH_BITS = 256

    fun hashPassword(password: String): String {
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        return "$PREFIX\$$ITERATIONS\$${salt.toHex()}\$${pbkdf2(password, salt, ITERATIONS).toHex()}"
    }

    /**
     * False for a wrong password and for a stored value that is not in the format above.
     */
    fun verifyPassword(password: String, storedHash: String): Boolean {
        val parts = storedHash.split('$')
        if (parts.size != 4 || parts[0] != PREFIX) return false
        val iterations = parts[1].toIntOrNull() ?: return false
        val salt = parts[2].hexToBytes() ?: return false
        val expected = parts[3].hexToBytes() ?: return false
        if (iterations <= 0 || salt.isEmpty() || expected.isEmpty()) return false
        return MessageDigest.isEqual(pbkdf2(password, salt, iterations), expected)
    }

    /** 64 lower-case hex characters. */
    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).toHex()

    /** The first 10 hex characters of sha256Hex, upper-case, for authentication codes. */
    fun sha256Short(text: String): String = sha256Hex(text).take(10).uppercase()

    private fun pbkdf2(password: String, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BITS)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private fun String.hexToBytes(): ByteArray? {
        if (length % 2 != 0) return null
        return ByteArray(length / 2) { i -> substring(2 * i, 2 * i + 2).toIntOrNull(16)?.toByte() ?: return null }
    }
}
