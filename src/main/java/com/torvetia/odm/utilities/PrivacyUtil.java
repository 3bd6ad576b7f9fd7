/*
 * Reads the privacy policy HTML bundled as a raw resource and returns it as a UTF-8 string.
 * readPrivacyHtml picks the resource through getResourceId, which depends on the build's server
 * configuration, and can load it from locale-specific resources. readGenericPrivacyHtml always
 * reads the generic_privacy resource from the context's own resources. Both return null when
 * reading fails.
 */
package com.torvetia.odm.utilities;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torvetia.meter.ServerConfigType;
import com.torvetia.odm.BuildConfig;
import com.torvetia.odm.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.LocaleUtils;

public class PrivacyUtil {
    @NonNull
    private final String LOG_TAG = "NMS:PrivacyUtil";
    @NonNull
    private static final PrivacyUtil instance = new PrivacyUtil();
    @NonNull
    private final String READ_PRIVACY_HTML = "readPrivacyHtml - locale: ";
    @NonNull
    private final String READ_GENERIC_PRIVACY_HTML = "readGenericPrivacyHtml";

    public PrivacyUtil() {
    }

    @NonNull
    public static PrivacyUtil getInstance() {
        return instance;
    }

    /**
     * A null locale reads from the context's current resources; a non-null locale switches to the
     * localized resources so the matching translated raw file is chosen.
     */
    public String readPrivacyHtml(@NonNull final Context context, @Nullable final Locale locale) {

        FDL.d(LOG_TAG, READ_PRIVACY_HTML);
        Resources resources = context.getResources();
        if (locale != null) {
            FDL.d(LOG_TAG, READ_PRIVACY_HTML + locale.toString());
            resources = LocaleUtils.getInstance().getLocalizedResources(context, locale);
        }
        try {
            StringBuilder sb = new StringBuilder();
            // Any failure here or while reading, such as a missing resource, is logged and turns
            // into a null result.
            InputStream inputStream = resources.openRawResource(getResourceId());
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

            String s;
            // readLine drops line terminators, so each line gets its newline back.
            while ((s = reader.readLine()) != null) {
                sb.append(s).append('\n');
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            FDL.e(LOG_TAG, "Exception", e);
        }
        return null;
    }

    public String readGenericPrivacyHtml(@NonNull final Context context) {
        FDL.d(LOG_TAG, READ_GENERIC_PRIVACY_HTML);
        Resources resources = context.getResources();
        try {
            StringBuilder sb = new StringBuilder();
            InputStream inputStream = resources.openRawResource(R.raw.generic_privacy);
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

            String s;
            while ((s = reader.readLine()) != null) {
                sb.append(s).append('\n');
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            FDL.e(LOG_TAG, "Exception", e);
        }
        return null;
    }

    /**
     * Only a UAT build gets privacy_uat; PROD, STAGE, QA, DEV and any unmatched value all return
     * privacy. Example: serverConfigType UAT returns R.raw.privacy_uat, while STAGE returns
     * R.raw.privacy.
     */
    public int getResourceId() {
        ServerConfigType serverConfigType = BuildConfig.serverConfigType;
        if (serverConfigType == ServerConfigType.PROD) {
            return R.raw.privacy;
        } else if (serverConfigType == ServerConfigType.UAT) {
            return R.raw.privacy_uat;
        } else if (serverConfigType == ServerConfigType.STAGE) {
            return R.raw.privacy;
        } else if (serverConfigType == ServerConfigType.QA) {
            return R.raw.privacy;
        } else if (serverConfigType == ServerConfigType.DEV) {
            return R.raw.privacy;
        }
        return R.raw.privacy;
    }
}
