package com.torvetia.odm.metersdkapplication;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.EncryptUtils;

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
            // FDL encodes each entry on its own line; they are decoded as FDL.writeFDL does.
            StringBuilder entries = new StringBuilder();
            for (String line : log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : List.<String>of()) {
                String decoded = EncryptUtils.decodeBuffer(this, line, false);
                if (decoded != null) {
                    entries.append(decoded).append('\n');
                }
            }
            text.setText(entries);
        } catch (IOException e) {
            FDL.e(LOG_TAG, "Exception", e);
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(text);
        setContentView(scrollView);
    }
}
