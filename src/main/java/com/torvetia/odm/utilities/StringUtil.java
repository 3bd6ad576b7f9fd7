package com.torvetia.odm.utilities;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * Text helpers for labels.
 */
public class StringUtil {
    @NonNull
    private static final StringUtil instance = new StringUtil();

    public StringUtil() {
    }

    @NonNull
    public static StringUtil getInstance() {
        return instance;
    }

    /**
     * The text with its first character in upper case ("français" gives "Français"), by rules
     * that do not depend on the device's language; null and empty text are returned as they are.
     */
    public String capitalizeFirstSymbol(final String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }
}
