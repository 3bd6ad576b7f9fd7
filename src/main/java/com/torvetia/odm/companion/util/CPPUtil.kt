package com.torvetia.odm.companion.util

import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import java.security.SecureRandom

/**
 * Stand-in for the companion's native helper library, which the project does not have: the salt
 * that the panelist id is hashed with is made once per installation and kept in SharedPref.
 */
class CPPUtil {
    fun getUserNameIdHashingSalt(): String {
        SharedPref.read("user_name_id_hashing_salt", null)?.let { return it }
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val salt = bytes.joinToString("") { "%02x".format(it) }
        SharedPref.write("user_name_id_hashing_salt", salt)
        return salt
    }
}
