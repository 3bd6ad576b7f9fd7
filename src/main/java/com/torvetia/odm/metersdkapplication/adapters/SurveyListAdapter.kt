/*
 * Shows a list of surveys, with each row giving its title and its points and tokens as pluralised
 * text. Tapping a row opens SurveyWebViewActivity with that survey's URL. The row count and each
 * bound row both come from surveyListModel.surveys by position.
 */
package com.torvetia.odm.metersdkapplication.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torvetia.odm.R
import com.torvetia.odm.metersdkapplication.model.Survey
import com.torvetia.odm.metersdkapplication.model.SurveyListModel
import com.torvetia.odm.metersdkapplication.ui.SurveyWebViewActivity

class SurveyListAdapter(
    private var context: Context,
    private var surveyListModel: SurveyListModel,
) : RecyclerView.Adapter<SurveyListAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_survey_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return surveyListModel.surveys?.size!!
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val survey: Survey? = surveyListModel.surveys?.get(position)
        holder.tvSurveyName?.text = survey?.surveyTitle
        // The points value, converted to an integer, both picks the plural form and fills in the
        // number; a null value leaves the text view empty.
        val points = survey?.points?.let {
            context.resources.getQuantityString(
                R.plurals.x_points, it.toInt(), survey.points?.toInt()
            )
        }

        val tokens = survey?.tokens?.let {
            context.resources.getQuantityString(
                R.plurals.x_tokens, it.toInt(), survey.tokens?.toInt()
            )
        }
        holder.tvPoints?.text = points
        holder.tvTokens?.text = tokens

        // The listener captures this row's survey, so a rebound holder gets a new listener
        // pointing at its new item.
        holder.itemView.setOnClickListener {
            val intent = Intent(context, SurveyWebViewActivity::class.java)
            intent.putExtra("survey_url", survey?.surveyUrl)
            context.startActivity(intent)
        }
    }

    /**
     * The three text views are looked up once per inflated row, so binding does not search the
     * view tree again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvSurveyName: TextView? = itemView.findViewById(R.id.tvSurveyName)
        var tvPoints: TextView? = itemView.findViewById(R.id.tvPoints)
        var tvTokens: TextView? = itemView.findViewById(R.id.tvTokens)
    }
}
