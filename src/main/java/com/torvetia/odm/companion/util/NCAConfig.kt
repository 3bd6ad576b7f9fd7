package com.torvetia.odm.companion.util

import android.content.Context
import com.google.gson.Gson
import com.torvetia.odm.R
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.ui.web.model.AppConfigModel
import com.torvetia.odm.companion.ui.web.model.Endpoint

/**
 * The companion's configuration, which the web app hands over (setAppConfig): its endpoints are
 * the first links of the parameters' nca_* lists, "" while none is saved.
 */
object NCAConfig {
    private val gson = Gson()

    fun saveNCAConfig(json: String) {
        SharedPref.write("nca_config", json, commit = true)
    }

    /** The bundled default configuration (res/raw/nca_default_config.json). */
    fun readNCADefaultConfig(context: Context): AppConfigModel =
        context.resources.openRawResource(R.raw.nca_default_config).bufferedReader().use {
            gson.fromJson(it, AppConfigModel::class.java)
        }

    fun ncaAppBaseEndpoint(): String = link { it.ncaAppBaseEndpoint }

    fun echoAPI(): String = link { it.echoAPI }

    fun certificateAPI(): String = link { it.ncaClientcertificateEndpoint }

    fun refreshTokenAPI(): String = link { it.ncaRefreshTokenEndpoint }

    private fun link(links: (com.torvetia.odm.companion.ui.web.model.SetParam) -> List<Endpoint>?): String {
        val config = SharedPref.read("nca_config", null) ?: return ""
        val setParam = gson.fromJson(config, AppConfigModel::class.java)?.body?.tdcp?.cmd?.setParam ?: return ""
        return links(setParam)?.firstOrNull()?.link ?: ""
    }
}
