/*
 * Keeps one token string in private shared preferences, encrypted with AES-CBC and sealed with an
 * HMAC-SHA256 tag. The 48 random key bytes behind both steps are stored RSA-encrypted under a key
 * pair in the Android keystore. put reuses the stored keys or creates new ones, get returns null
 * for missing, short, altered or unreadable data, and all three public methods are synchronized on
 * the instance.
 */
package com.garderex.viccomscan.data

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.util.Base64
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

class TokenStore(private val ctx: Context) {

    private val prefs = ctx.getSharedPreferences("secure_token", Context.MODE_PRIVATE)
    private val rng = SecureRandom()

    @Synchronized
    fun put(token: String) {
        // If no wrapped keys are stored, or the keystore has no private key, fresh keys are made;
        // if unwrapping itself throws, put throws too.
        val keys = loadKeys() ?: newKeys()
        val iv = ByteArray(16).also(rng::nextBytes)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(keys, 0, 16, "AES"),
            IvParameterSpec(iv)
        )
        val blob = iv + cipher.doFinal(token.toByteArray())
        // Stored layout is IV (16) | ciphertext | tag (32), and the tag covers both the IV and the
        // ciphertext.
        val sealed = blob + mac(keys, blob)
        prefs.edit().putString(K_TOKEN, b64(sealed)).apply()
    }

    @Synchronized
    fun get(): String? = try {
        val sealed = prefs.getString(K_TOKEN, null)?.let { Base64.decode(it, Base64.NO_WRAP) }
        val keys = loadKeys()
        // IV (16) + at least one cipher block (16) + HMAC tag (32)
        if (sealed == null || keys == null || sealed.size < 64) {
            null
        } else {
            // The blob keeps the IV and ciphertext and drops the trailing 32-byte tag, which is
            // exactly what put passed to mac.
            val blob = sealed.copyOfRange(0, sealed.size - 32)
            val tag = sealed.copyOfRange(sealed.size - 32, sealed.size)
            // The tag is checked in constant time before any decryption is tried.
            if (!MessageDigest.isEqual(tag, mac(keys, blob))) {
                null
            } else {
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(keys, 0, 16, "AES"),
                    IvParameterSpec(blob, 0, 16)
                )
                String(cipher.doFinal(blob, 16, blob.size - 16))
            }
        }
    } catch (_: Exception) {
        // Base64, keystore, RSA and padding failures all end here as null rather than an
        // exception.
        null
    }

    @Synchronized
    fun clear() {
        prefs.edit().remove(K_TOKEN).apply()
    }

    private fun mac(keys: ByteArray, data: ByteArray): ByteArray {
        val hmac = Mac.getInstance("HmacSHA256")
        // Offset 16, length 32 selects bytes 16..47, so the HMAC key never overlaps the AES key in
        // bytes 0..15.
        hmac.init(SecretKeySpec(keys, 16, 32, "HmacSHA256"))
        return hmac.doFinal(data)
    }

    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun ensureKeyPair() {
        // The key pair is made once and then reused for later wraps and unwraps.
        if (keyStore().containsAlias(ALIAS)) return

        val now = Calendar.getInstance()
        val end = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }
        val spec = KeyPairGeneratorSpec.Builder(ctx)
            .setAlias(ALIAS)
            .setSubject(X500Principal("CN=viccomscan"))
            .setSerialNumber(BigInteger.ONE)
            .setStartDate(now.time)
            .setEndDate(end.time)
            .build()
        val generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
        generator.initialize(spec)
        generator.generateKeyPair()
    }

    private fun newKeys(): ByteArray {
        ensureKeyPair()
        // 48 bytes gives 16 for AES plus 32 for HMAC.
        val keys = ByteArray(48).also(rng::nextBytes)
        val public = keyStore().getCertificate(ALIAS).publicKey
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, public)
        // This replaces any earlier wrapped keys, so a token sealed under them fails the tag check
        // in get and reads as null.
        prefs.edit()
            .putString(K_WRAPPED, b64(cipher.doFinal(keys)))
            .apply()
        return keys
    }

    private fun loadKeys(): ByteArray? {
        val wrapped = prefs.getString(K_WRAPPED, null) ?: return null
        val private = keyStore().getKey(ALIAS, null) as? PrivateKey ?: return null
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, private)
        return cipher.doFinal(Base64.decode(wrapped, Base64.NO_WRAP))
    }

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)

    private companion object {
        const val ALIAS = "viccomscan_token_wrap"
        const val K_TOKEN = "token"
        const val K_WRAPPED = "wrapped_keys"
    }
}
