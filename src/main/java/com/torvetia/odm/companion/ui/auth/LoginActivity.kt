/*
 * Collects a panelist ID and password, checks that both are non-empty, and passes them to
 * LoginViewModel. It then watches the view model's auth state and opens WebViewActivity once a
 * success arrives. The view model is built through a factory from three repositories held by the
 * application object. The view model can emit success on its own at startup when stored auth data
 * exists, so the screen can move on to the web view without any input.
 */
package com.torvetia.odm.companion.ui.auth

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.torvetia.odm.SingleApp
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.ui.BaseActivity
import com.torvetia.odm.companion.ui.web.WebViewActivity
import com.torvetia.odm.databinding.ActivityCompanionLoginBinding

class LoginActivity : BaseActivity() {

    private lateinit var binding: ActivityCompanionLoginBinding
    private lateinit var viewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCompanionLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        // The repositories come from the app-wide SingleApp instance, so the view model works on
        // the same repository objects as the rest of the app.
        val authRepository = (application as SingleApp).authRepository
        val envRepository = (application as SingleApp).envRepository
        val preferencesRepository = (application as SingleApp).preferencesRepository
        val viewModelFactory =
            LoginViewModelFactory(authRepository, envRepository, preferencesRepository)
        // ViewModelProvider keeps one LoginViewModel for this activity across configuration
        // changes, so its state survives a rotation.
        viewModel =
            ViewModelProvider(this, viewModelFactory).get(LoginViewModel::class.java)
        binding.buttonLogin.setOnClickListener {
            val panelistID: String = binding.editTextPanelistID.text.toString()
            // The ID is checked before the password, and only the first empty field gets focus and
            // an error. Login runs only when both fields are non-empty.
            if (panelistID.isEmpty()) {
                binding.editTextPanelistID.requestFocus()
                binding.editTextPanelistID.error = "Panelist ID should not be empty"
            } else {
                val password: String = binding.editTextTextPassword.text.toString()
                if (password.isEmpty()) {
                    binding.editTextTextPassword.requestFocus()
                    binding.editTextTextPassword.error = "Password should not be empty"
                } else {
                    viewModel.login(panelistID, password)
                }
            }
        }
        // Collection runs only while the activity is started. Because uiAuthState is a StateFlow,
        // a success emitted while the activity was stopped is still seen as the current value when
        // it starts again. Statuses other than SUCCESS are ignored here.
        lifecycleScope.launchWhenStarted {
            viewModel.uiAuthState.collect { result ->
                when (result.status) {
                    APIResult.Status.SUCCESS -> {
                        callWebViewActivity()
                    }
                    else -> {}
                }
            }
        }
    }

    fun callWebViewActivity() {
        startActivity(Intent(this@LoginActivity, WebViewActivity::class.java))
        // Finishing removes the login screen from the back stack, so Back from the web view does
        // not return here.
        finish()
    }

}
