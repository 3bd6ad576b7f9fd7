/*
 * Fetches the survey list each time the fragment resumes and shows it in a RecyclerView, or shows
 * an empty-state layout when there are no surveys. onAttach stores the context, and onCreateView
 * inflates the views and derives the request path from the selected survey link. onResume then
 * calls callSurveyApi, which shows a progress dialog and hands this fragment to getSurveys as its
 * listener. The onSuccess and onFailure callbacks switch visibility between the two layouts and
 * dismiss that dialog.
 */
package com.torvetia.odm.metersdkapplication.ui.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.torvetia.meter.eula.EulaUtil
import com.torvetia.meter.retrofit.RetrofitUtils
import com.torvetia.odm.R
import com.torvetia.odm.metersdkapplication.adapters.SurveyListAdapter
import com.torvetia.odm.metersdkapplication.model.SurveyListModel
import com.torvetia.odm.utilities.DialogUtil

import nielsen.metersdk.fdl.FDL
import nielsen.metersdk.links.LinkUtils
import nielsen.metersdk.networkops.retrofit.RetroFitServices
import nielsen.metersdk.networkops.retrofit.SurveysResponseListener

/*
 * The class is used for showing survey links
 */
class SurveysFragment : FragmentBase(), SurveysResponseListener {
    private var linearLayoutManager: LinearLayoutManager? = null
    private var surveyUrl: String? = null
    /**
     * Set in onAttach before the view is built; callSurveyApi casts it to Activity for the
     * progress dialog.
     */
    private var mContext: Context? = null
    private var dialogUtil = DialogUtil.getInstance()
    private val eulaUtil = EulaUtil.getInstance()
    private var llSurveys: LinearLayout? = null
    private var llEmptySurveys: LinearLayout? = null
    private var rvSurveyList: RecyclerView? = null
    private var surveyListAdapter: SurveyListAdapter? = null
    private var view: View? = null
    /**
     * Replaced on each callSurveyApi call, so the callbacks dismiss only the most recently shown
     * dialog.
     */
    private var progressDialog: ProgressDialog? = null
    private val retroFitServices = RetroFitServices()

    override fun getType(): FragmentType {
        return FragmentType.SURVEYS_SCREEN
    }

    override fun onAttach(context: Context) {
        mContext = context
        super.onAttach(context)
    }

    /*
     * Android lifecycle methods
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        view = inflater.inflate(R.layout.fragment_surveys, container, false)
        val txtTitle = view?.findViewById<View>(R.id.title) as TextView
        txtTitle.text = eulaUtil.getString(context, R.string.nielsen_mobile_panel)
        llSurveys = view?.findViewById(R.id.llSurveys)
        llEmptySurveys = view?.findViewById(R.id.llEmptySurvey)
        rvSurveyList = view?.findViewById(R.id.rvSurveyList)
        surveyUrl = LinkUtils.getInstance().selectLink(
            mContext,
            SURVEY_LINK,
            eulaUtil.getLocale(mContext, false),
            true
        )
        FDL.d("SurveysFragment", "Survey URL $surveyUrl")
        // Removes every occurrence of the endpoint path from the selected link, so getSurveys
        // receives only the remaining text; a null link stays null.
        surveyUrl = surveyUrl?.replace(ENDPOINT_FOR_RETROFIT, "")

        return view
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so returning to this screen fetches the list again.
        callSurveyApi()
    }

    private fun callSurveyApi() {
        // Show the loading dialog
        progressDialog = dialogUtil.displayProgressDialog(mContext as Activity)

        val headers = RetrofitUtils.getHeaders(
            mContext
        )

        retroFitServices.getSurveys(surveyUrl, headers, this)
    }

    override fun onSuccess(json: String) {
        var result = Gson().fromJson(json, SurveyListModel::class.java)
        Log.d("SurveysFragment", "onSuccess: ")

        // A fresh adapter and layout manager are built on each successful response rather than
        // updating the old ones.
        if (result.surveys!!.isNotEmpty()) {
            surveyListAdapter = mContext?.let {
                SurveyListAdapter(
                    it,
                    result
                )
            }

            linearLayoutManager = LinearLayoutManager(mContext)
            rvSurveyList?.layoutManager = linearLayoutManager
            rvSurveyList?.adapter = surveyListAdapter

            llSurveys?.visibility = View.VISIBLE
            llEmptySurveys?.visibility = View.GONE
        } else {
            llSurveys?.visibility = View.GONE
            llEmptySurveys?.visibility = View.VISIBLE
        }
        // Dismissed after either branch so the loading dialog closes whether or not surveys came
        // back.
        progressDialog?.dismiss()
    }

    override fun onFailure() {
        llSurveys?.visibility = View.GONE
        llEmptySurveys?.visibility = View.VISIBLE
        // A failed request shows the same empty-state layout as an empty list.
        progressDialog?.dismiss()
    }
}
