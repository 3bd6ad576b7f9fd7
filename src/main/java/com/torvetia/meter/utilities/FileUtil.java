package com.torvetia.meter.utilities;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's raw resources.
 */
public class FileUtil {

    private static final FileUtil instance = new FileUtil();

    public static FileUtil getInstance() {
        return instance;
    }

    /**
     * The raw resource's text, read as UTF-8.
     */
    public String getData(Context context, int rawResId) throws IOException {
        try (InputStream in = context.getResources().openRawResource(rawResId)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
