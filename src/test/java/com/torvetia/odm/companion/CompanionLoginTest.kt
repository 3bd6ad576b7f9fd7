package com.torvetia.odm.companion

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.torvetia.odm.R
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.db.PreferenceT
import com.torvetia.odm.companion.ui.auth.LoginActivity
import com.torvetia.odm.companion.ui.auth.LoginViewModel
import com.torvetia.odm.companion.ui.web.WebViewActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Date

/**
 * The companion's sign-in form (LoginActivity) against the identity provider stand-in.
 */
class CompanionLoginTest : CompanionTestBase() {

    /** No one is signed in: the web app has run (its anonymous user) but has handed over no panelist. */
    @Before
    fun signOut() {
        io { app.appUserRepository.addAnonymousUser() }
        app.getSharedPreferences("nca_preferences", Context.MODE_PRIVATE).edit().remove("panelist_id").commit()
    }

    @Test
    fun theFormRefusesEmptyFieldsAndSignsThePanelistInBeforeItOpensTheWebApp() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val id = activity.findViewById<EditText>(R.id.editTextPanelistID)
        val password = activity.findViewById<EditText>(R.id.editTextTextPassword)
        val login = activity.findViewById<Button>(R.id.buttonLogin)
        login.performClick()
        assertEquals("Panelist ID should not be empty", id.error)
        id.setText("7001")
        login.performClick()
        assertEquals("Password should not be empty", password.error)
        val viewModel = ViewModelProvider(activity)[LoginViewModel::class.java]

        password.setText("wrong")
        login.performClick()
        until { viewModel.uiAuthState.value.status == APIResult.Status.ERROR }
        assertNull(shadowOf(app).nextStartedActivity)

        password.setText("secret")
        login.performClick()
        var started: Intent? = null
        until { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(WebViewActivity::class.java.name, started!!.component!!.className)
        val authData = io { app.preferencesRepository.getPreference(listOf("AuthData")).data }!!.single()
        assertTrue(JSONObject(authData.value).getString("IdToken").isNotEmpty())
    }

    @Test
    fun storedAuthDataOpensTheWebAppAtOnce() {
        io { app.preferencesRepository.addPreference(listOf(PreferenceT("AuthData", 1, tokens.toString(), Date(), Date(), "-1"))) }
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        var started: Intent? = null
        until { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(WebViewActivity::class.java.name, started!!.component!!.className)
        assertTrue(server.received("/envlookup").isEmpty())
    }
}
