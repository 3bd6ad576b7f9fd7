/*
 * Encrypts and decrypts strings with an AES key kept in the Android Keystore under the alias given
 * to the constructor. The keystore is loaded once at construction, and the key is looked up on
 * each call and generated under the alias if absent. encrypt outputs a random 12-byte IV followed
 * by the GCM ciphertext and 128-bit tag, and decrypt expects exactly that layout. Both try a
 * GCMParameterSpec first and retry with an IvParameterSpec when the provider rejects it.
 */
package com.torvetia.odm.companion.util.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import java.security.SecureRandom

class AndroidKeyStore(private val keystoreAlias : String) {

    private val androidKeyStore = "AndroidKeyStore"
    private val cipherTransformationSymmetric = "AES/GCM/NoPadding"
    /**
     * Length of the IV prefix at the start of every encrypted blob.
     */
    private val initializationVectorLen = 12
    private var keyStore : KeyStore? = null

    init {
        loadKeyStore()
    }

    private fun loadKeyStore() {
        (KeyStore.getInstance(androidKeyStore)).also {
            keyStore = it
            // For the Android Keystore, load(null) takes no file or password, because keys are
            // held by the system.
            keyStore?.load(null)
        }
    }

    private fun getSymmetricKey() : SecretKey {
        // A missing alias, or an entry that is not a SecretKey, yields null and leads to
        // generating a new key under the same alias.
        return ((keyStore?.getKey(keystoreAlias, null) as? SecretKey)) ?: generateSymmetricKey()
    }

    private fun generateSymmetricKey() : SecretKey {
        val keyGen : KeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, androidKeyStore)
        val builder : KeyGenParameterSpec.Builder = KeyGenParameterSpec.Builder(
            keystoreAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(false)

        keyGen.init(builder.build())
        return keyGen.generateKey()
    }

    fun decrypt(data:ByteArray):String?{
        // Data shorter than the IV cannot hold one and returns null. Data shorter than IV plus the
        // 16-byte tag makes doFinal throw.
        if(data.size < initializationVectorLen) return null
        val key = getSymmetricKey()
        val iv = ByteArray(initializationVectorLen)
        System.arraycopy(data,0,iv,0,iv.size)
        val cipher = try{
            Cipher.getInstance(cipherTransformationSymmetric).also {
                it.init(Cipher.DECRYPT_MODE,key,GCMParameterSpec(128,iv))
            }

        }catch (e:InvalidAlgorithmParameterException){
            Cipher.getInstance(cipherTransformationSymmetric).also {
                it.init(Cipher.DECRYPT_MODE,key, IvParameterSpec(iv))
            }

        }
        // For a 40-byte input, bytes 0–11 are the IV and the remaining 28 are 12 ciphertext bytes
        // plus the tag. A tag mismatch throws from doFinal.
        return String(cipher.doFinal(data,initializationVectorLen,data.size - initializationVectorLen), Charset.forName("UTF-8"))
    }

    fun encrypt(data:String):ByteArray{
        val key = getSymmetricKey()
        val iv = ByteArray(initializationVectorLen)
        // A fresh random IV on every call keeps the same key from reusing an IV.
        SecureRandom().nextBytes(iv)
        val cipher = try{
            Cipher.getInstance(cipherTransformationSymmetric).also {
                it.init(Cipher.ENCRYPT_MODE,key,GCMParameterSpec(128,iv))
            }

        }catch (e:InvalidAlgorithmParameterException){
            Cipher.getInstance(cipherTransformationSymmetric).also {
                it.init(Cipher.ENCRYPT_MODE,key, IvParameterSpec(iv))
            }

        }

        val cipherText = cipher.doFinal(data.toByteArray())
        // For the 5-character ASCII string "hello", the result is 12 + 5 + 16 = 33 bytes.
        val result = ByteArray(iv.size + cipherText.size)
        System.arraycopy(iv,0,result,0,iv.size)
        System.arraycopy(cipherText,0,result,iv.size,cipherText.size)
        return result
    }

}
