/*
 * Holds the link key and endpoint path SurveysFragment uses to build its survey request.
 */
@file:JvmName("SurveysFragmentKt")

package com.torvetia.odm.metersdkapplication.ui.fragments

private const val TAG = "SurveysFragment"
const val SURVEY_LINK = "survey_links"
const val ENDPOINT_FOR_RETROFIT = "emm/surveydetails"
