package com.torvetia.odm.utilities;

import android.content.Context;

import androidx.annotation.NonNull;

import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import nielsen.metersdk.fdl.FDL;

/**
 * Makes the app's HTTPS connections check the server's certificate chain against the system's
 * trusted certificate authorities.
 */
public class HttpsCertificateValidationUtil {
    @NonNull
    private static final String LOG_TAG = "NMS:HttpsCertificateValidationUtil";

    private HttpsCertificateValidationUtil() {
    }

    /**
     * Sets the default socket factory of HttpsURLConnection to one whose trust managers are the
     * system's, so that no factory set earlier (by a library, say) can accept any certificate.
     * Called once, when the application starts.
     */
    public static void enforce(@NonNull final Context context) {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store selects the system's trusted certificate authorities.
            trustManagerFactory.init((KeyStore) null);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            FDL.d(LOG_TAG, "enforce - " + context.getPackageName());
        } catch (Exception e) {
            FDL.e(LOG_TAG, "Exception", e);
        }
    }
}
