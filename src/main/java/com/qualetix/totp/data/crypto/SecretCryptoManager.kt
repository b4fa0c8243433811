/*
 * Encrypts and decrypts strings with one AES-256 GCM key kept in the Android Keystore under a
 * fixed alias, creating the key on first use. Both encrypt and decrypt fetch the key through
 * getOrCreateKey, so no setup call is needed, and each call builds a fresh Cipher. Decryption
 * needs the exact IV that encryption returned, so callers must store both fields of EncryptedValue
 * together.
 */
package com.qualetix.totp.data.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecretCryptoManager {

    private val keyStore: KeyStore =
        KeyStore.getInstance(ANDROID_KEYSTORE).apply {
            // The Keystore provider takes no stream or password, but load must still run before
            // getKey can be used.
            load(null)
        }

    fun encrypt(plainText: String): EncryptedValue {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the Keystore cipher picks a new random one here, read back below
        // through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())

        return EncryptedValue(
            ciphertext = cipher.doFinal(plainText.encodeToByteArray()),
            iv = cipher.iv,
        )
    }

    fun decrypt(value: EncryptedValue): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(GCM_TAG_BITS, value.iv),
        )

        return cipher.doFinal(value.ciphertext).decodeToString()
    }

    private fun getOrCreateKey(): SecretKey {
        val existingKey =
            keyStore.getKey(KEY_ALIAS, null) as? SecretKey

        if (existingKey != null) return existingKey

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE,
        )

        val keySpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()

        keyGenerator.init(keySpec)

        return keyGenerator.generateKey()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        /**
         * Changing this alias makes getOrCreateKey generate a new key, and values encrypted under
         * the old key can no longer be decrypted.
         */
        const val KEY_ALIAS = "totp_secret_key_v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_BITS = 128
    }
}
