/*
 * Acts as a launch-time router that shows nothing of its own before forwarding the user elsewhere.
 * It opens WebViewActivity when BuildUtil reports isNCA for this package, or when the device's
 * primary locale country is US. Otherwise it opens NielsenMobileMeter. Each branch calls finish,
 * so pressing Back from the new screen does not return here.
 */
package com.torvetia.odm.companion.ui

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.torvetia.odm.NielsenMobileMeter
import com.torvetia.odm.companion.ui.web.WebViewActivity
import com.torvetia.odm.databinding.ActivityChooserBinding
import com.torvetia.odm.utilities.BuildUtil

class ChooserActivity : AppCompatActivity() {

    companion object {
        private val TAG = ChooserActivity::class.java.simpleName
    }

    private lateinit var binding: ActivityChooserBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChooserBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.hide()

        val pkgName = applicationContext.packageName
        if (BuildUtil.getInstance().isNCA(pkgName)) {
            val intent1 = Intent(this@ChooserActivity, WebViewActivity::class.java)
            startActivity(intent1)
            finish()
        } else {
            // Index 0 is the user's first-preference locale. contentEquals is case-sensitive, so
            // only exactly "US" matches, and an empty country falls to the meter branch.
            val country = resources.configuration.locales.get(0).country
            if (country.contentEquals("US")) {
                val intent1 = Intent(this@ChooserActivity, WebViewActivity::class.java)
                startActivity(intent1)
                finish()
            } else {
                val intent2 = Intent(this@ChooserActivity, NielsenMobileMeter::class.java)
                startActivity(intent2)
                finish()
            }
        }
    }
}
