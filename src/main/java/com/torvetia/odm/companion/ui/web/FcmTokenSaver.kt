/*
 * Stores each token it is invoked with in shared preferences under "fcm_token".
 */
package com.torvetia.odm.companion.ui.web

import com.torvetia.odm.companion.data.local.sharedpref.SharedPref

class FcmTokenSaver(

) : Function1<String, Unit> {
    override fun invoke(token: String) {
        SharedPref.write("fcm_token", token)
    }
}
