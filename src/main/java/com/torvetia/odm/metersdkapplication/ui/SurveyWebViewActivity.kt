/*
 * Shows one survey page in a WebView, taking its address from the intent extra keyed by
 * INTENT_EXTRA_SURVEY_URL, and closes when the close button is tapped.
 */
package com.torvetia.odm.metersdkapplication.ui

import android.os.Bundle
import android.webkit.WebView
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.torvetia.odm.R

class SurveyWebViewActivity : AppCompatActivity(){
    private var surveyUrl: String? = null
    private var webView: WebView? = null
    private var btnClose: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey_web_view)

        surveyUrl = intent.getStringExtra(INTENT_EXTRA_SURVEY_URL)

        webView = findViewById(R.id.webView)
        btnClose = findViewById(R.id.btn_close)

        // Load the survey URL in the WebView
        surveyUrl?.let {
            // Without that extra nothing is loaded and the WebView stays empty.
            webView?.loadUrl(it)
        }

        // Handle close button click
        btnClose?.setOnClickListener {
            finish()
        }
    }
}
