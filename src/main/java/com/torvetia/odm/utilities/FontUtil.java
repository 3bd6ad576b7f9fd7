package com.torvetia.odm.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.torvetia.odm.R;

/**
 * The app's fonts: the semi-bold primary text (headers) in the bundled Inter Bold, the primary
 * and secondary text in the platform's default font.
 */
public class FontUtil {
    private static FontUtil instance;

    public enum FontType { PRIMARY, SECONDARY, PRIMARY_SEMI_BOLD }

    private final Typeface primarySemiBold;

    private FontUtil(@NonNull final Context context) {
        primarySemiBold = ResourcesCompat.getFont(context, R.font.inter_bold);
    }

    /**
     * The fonts are loaded from the application's resources the first time.
     */
    @NonNull
    public static synchronized FontUtil getInstance(@NonNull final Context context) {
        if (instance == null) {
            instance = new FontUtil(context.getApplicationContext());
        }
        return instance;
    }

    public void setFontToText(@NonNull final TextView textView, @NonNull final FontType fontType) {
        switch (fontType) {
            case PRIMARY_SEMI_BOLD:
                textView.setTypeface(primarySemiBold);
                break;
            case PRIMARY:
            case SECONDARY:
            default:
                textView.setTypeface(Typeface.DEFAULT);
                break;
        }
    }
}
