package com.torvetia.odm.companion.data.local.sharedpref

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.torvetia.odm.companion.model.jsbridgemodel.auth.update.UpdateToken
import com.torvetia.odm.companion.model.jsbridgemodel.envlookup.EnvData
import nielsen.metersdk.utilities.EncryptUtils

/**
 * The companion's preferences. Values written with encrypt = true are stored encrypted (the meter
 * SDK's EncryptUtils) and read back with decrypt = true.
 */
object SharedPref {
    private lateinit var context: Context
    private lateinit var preferences: SharedPreferences
    private val gson = Gson()

    fun init(context: Context) {
        this.context = context.applicationContext
        preferences = context.getSharedPreferences("nca_preferences", Context.MODE_PRIVATE)
    }

    fun read(key: String, default: String?, decrypt: Boolean = false): String? {
        val value = preferences.getString(key, null) ?: return default
        return if (decrypt) EncryptUtils.decodeBuffer(context, value, false) else value
    }

    fun read(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)

    fun read(key: String, default: Int): Int = preferences.getInt(key, default)

    fun write(key: String, data: String, encrypt: Boolean = false, commit: Boolean = false) {
        val value = if (encrypt) EncryptUtils.encodeBuffer(context, data, false) else data
        val editor = preferences.edit().putString(key, value)
        if (commit) editor.commit() else editor.apply()
    }

    fun write(key: String, data: Boolean) {
        preferences.edit().putBoolean(key, data).apply()
    }

    fun write(key: String, data: Int) {
        preferences.edit().putInt(key, data).apply()
    }

    /** The panelist's tokens that the web app handed over (updateToken), or null. */
    fun readAuthData(): UpdateToken? =
        read("auth_token_data", null, true)?.let { gson.fromJson(it, UpdateToken::class.java) }

    /** The environment's endpoints that the web app handed over (setEnvEndpoints). */
    fun readEnvData(): EnvData =
        gson.fromJson(read("setEnvEndpoints", null, true) ?: "{\"envlookupResults\":{}}", EnvData::class.java)

    /** Keeps the refreshed tokens in the stored auth data, and marks the id token refreshed. */
    fun refreshAuthData(idToken: String, accessToken: String?, tokenType: String?) {
        val authData = read("auth_token_data", null, true) ?: return
        val refreshed = JsonParser.parseString(authData).asJsonObject
        refreshed.addProperty("IdToken", idToken)
        accessToken?.let { refreshed.addProperty("AccessToken", it) }
        tokenType?.let { refreshed.addProperty("TokenType", it) }
        write("auth_token_data", refreshed.toString(), encrypt = true, commit = true)
        write("id_token_refreshed", true)
    }
}
