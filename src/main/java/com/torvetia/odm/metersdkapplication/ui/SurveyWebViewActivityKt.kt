/*
 * Holds the intent extra key under which SurveyWebViewActivity reads its survey address.
 */
@file:JvmName("SurveyWebViewActivityKt")

package com.torvetia.odm.metersdkapplication.ui

const val INTENT_EXTRA_SURVEY_URL = "survey_url"
