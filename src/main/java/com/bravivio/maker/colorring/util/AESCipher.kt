/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding and carries the ciphertext
 * as Base64 text. Both methods build the key from the UTF-8 bytes of the key string and share one
 * fixed IV. So decode reverses encode only when it is given the same key.
 */
package com.bravivio.maker.colorring.util

import android.util.Base64
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESCipher {

    private val ivBytes = byteArrayOf(0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0)

    fun encode(str: String, key: String): String {
        val textBytes = str.toByteArray(charset("UTF-8"))
        val ivSpec = IvParameterSpec(ivBytes)
        // The key string's UTF-8 bytes must total 16, 24 or 32, or cipher.init throws;
        // Common.encode catches this and returns an empty string.
        val newKey = SecretKeySpec(key.toByteArray(charset("UTF-8")), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec)
        // Flag 0 is Base64.DEFAULT, which inserts line breaks and a trailing newline;
        // Common.encode trims the result.
        return Base64.encodeToString(cipher.doFinal(textBytes), 0)
    }

    fun decode(str: String, key: String): String {

        // Malformed Base64 makes this throw IllegalArgumentException before any decryption is
        // attempted.
        val textBytes = Base64.decode(str, 0)
        val ivSpec = IvParameterSpec(ivBytes)
        val newKey = SecretKeySpec(key.toByteArray(charset("UTF-8")), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec)
        // A wrong key or altered ciphertext makes doFinal throw, typically on a padding check,
        // rather than return garbage.
        return String(cipher.doFinal(textBytes), charset("UTF-8"))
    }
}
