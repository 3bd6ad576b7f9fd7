/*
 * Shows each Eula of the list as its language name written in that same language, followed by the
 * language code in capitals inside parentheses. View holders cache the text view of each recycled
 * row.
 */
package com.torvetia.odm.metersdkapplication.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvetia.meter.eula.Eula;
import com.torvetia.odm.utilities.StringUtil;

import java.util.List;
import java.util.Locale;

public class EulaLanguagesAdapter extends ArrayAdapter<Eula> {
    private final String JP = "jp";
    private final String START_BRACE = " (";
    private final String END_BRACE = ")";

    private Activity mContext;
    private List<Eula> mEulas;
    private int mItemLayout;

    public EulaLanguagesAdapter(final Activity context, final int resource, final List<Eula> eulas) {
        super(context, resource, eulas);
        mContext = context;
        mEulas = eulas;
        mItemLayout = resource;
    }

    /**
     * The item id is simply the row index, so ids are not stable if the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            // Inflating with a null parent means any layout parameters on the item layout's root
            // are not applied.
            convertView = mContext.getLayoutInflater().inflate(mItemLayout, null);
            holder = new ViewHolder();
            holder.mLanguageView = ((TextView) convertView.findViewById(android.R.id.text1));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Eula eula = getItem(position);
        Locale locale = new Locale(eula.getLanguage());

        String language;
        // Only the code "jp" (compared without regard to case) skips StringUtil's capitalization;
        // every other code's display name goes through it.
        if (eula.getLanguage().equalsIgnoreCase(JP)) {
            language = locale.getDisplayLanguage(locale);
        } else {
            language = StringUtil.getInstance().capitalizeFirstSymbol(locale.getDisplayLanguage(locale));
        }

        // Example: for code "fr", the display name "français" goes through StringUtil and is
        // followed by " (FR)".
        String country = eula.getLanguage().toUpperCase(locale);

        holder.mLanguageView.setText(language + START_BRACE + country + END_BRACE);

        return convertView;
    }

    static class ViewHolder {
        public TextView mLanguageView;
    }
}
