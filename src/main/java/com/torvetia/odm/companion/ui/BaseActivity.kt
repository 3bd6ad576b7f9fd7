/*
 * Gives each subclass activity one Gson instance for JSON conversion.
 */
package com.torvetia.odm.companion.ui

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson

open class BaseActivity : AppCompatActivity() {

    val gson = Gson()
}
