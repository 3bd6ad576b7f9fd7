package com.torvetia.odm.metersdkapplication;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nielsen.metersdk.fdl.FDL;

/**
 * The debug screen's log viewer: the field diagnostic log file, as text.
 */
public class ViewLogActivity extends Activity {
    private static final String LOG_TAG = "NMS:ViewLogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setTextIsSelectable(true);
        File log = new File(getFilesDir(), FDL.FDL_FILE_NAME);
        try {
            text.setText(log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "");
        } catch (IOException e) {
            FDL.e(LOG_TAG, "Exception", e);
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(text);
        setContentView(scrollView);
    }
}
