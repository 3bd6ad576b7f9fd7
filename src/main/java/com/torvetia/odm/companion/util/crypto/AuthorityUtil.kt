/*
 * Produces lowercase hex digests for environment lookups and user ids, and checks intents against
 * a salted hash. The helpers live in the companion, and getInstance returns one shared object used
 * only for isValidIntent. One generateHashForENVLookUp overload uses a named MessageDigest
 * algorithm with an optional appended salt, and the other uses SHA3-256 from SpongyCastle.
 */
package com.torvetia.odm.companion.util.crypto

import org.spongycastle.crypto.digests.SHA3Digest
import java.nio.charset.Charset
import java.security.MessageDigest

class AuthorityUtil {
    companion object{
        private val instance = AuthorityUtil()
        @JvmStatic
        fun getInstance(): AuthorityUtil {
            return instance
        }

        fun generateHashForENVLookUp(algorithm: String?, source: String, salt: String?): String {
            var hashedString = ""
            // Any exception, including an unknown or null algorithm, leaves the result as the
            // empty string.
            try {
                val messageDigest = MessageDigest.getInstance(algorithm)
                var unHashedString = source
                // The salt is appended after the source, so "abc" with salt "pkg" hashes "abcpkg".
                // A null or empty salt hashes the source alone.
                if (salt != null && salt.isNotEmpty()) {
                    unHashedString += salt
                }
                messageDigest.update(unHashedString.toByteArray(Charset.defaultCharset()))
                val digestBytes = messageDigest.digest()
                if (digestBytes.isNotEmpty()) {
                    hashedString = bytesToHexString(digestBytes)
                }
            } catch (ignored: Exception) {
            }
            return hashedString
        }

        private fun bytesToHexString(digestBytes: ByteArray): String {
            val hexString = StringBuffer()
            for (digestByte in digestBytes) {
                // Masking gives the unsigned value and padding keeps two digits per byte: 0x0A
                // becomes "0a" and -1 becomes "ff".
                val hex = Integer.toHexString(0xff and digestByte.toInt())
                if (hex.length == 1) hexString.append('0')
                hexString.append(hex)
            }
            return hexString.toString()
        }

        fun generateHashForENVLookUp(source: String): String {
            val ts = source.toByteArray(Charset.defaultCharset())
            val digest = SHA3Digest(256)
            digest.update(ts, 0, ts.size)
            // 32 bytes is the 256-bit SHA3 output, giving 64 hex characters.
            val rv = ByteArray(32)
            digest.doFinal(rv, 0)
            return bytesToHexString(rv)
        }

        fun getUserNameIdHash(userNameId: String): String{
            val bytes: ByteArray = userNameId.toByteArray (charset = Charset.defaultCharset())
            val md = MessageDigest.getInstance("SHA-256")
            val digest: ByteArray = md.digest(bytes)
            return bytesToHexString(digest)
        }
    }

    /**
     * The result is true only on an exact, case-sensitive match with the lowercase hex of SHA-256
     * over uaId followed by srcPackage.
     */
    fun isValidIntent(uaId : String, srcPackage: String?, hashedKey: String): Boolean {
        val currentHashKey : String = generateHashForENVLookUp("SHA-256", uaId, srcPackage)
        return currentHashKey == hashedKey
    }
}
