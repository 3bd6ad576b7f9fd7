/*
 * Receives Firebase Cloud Messaging callbacks and routes each one by stored preferences and
 * payload keys. New tokens go to FcmManager, which stores them and passes them to the meter. When
 * the companion_mode preference is true, incoming messages go to the companion handler created in
 * onCreate. Otherwise an isForegroundService key cold-starts the gateway on the main thread, and
 * an integrity value of "true" starts a Play Integrity check whose decoded verdicts are saved as
 * string preferences before a heartbeat is sent. Any other message goes to
 * FcmManager.handleRemoteMessage.
 */
package com.torvetia.meter.fcm;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.playintegrity.v1.PlayIntegrity;
import com.google.api.services.playintegrity.v1.PlayIntegrityRequestInitializer;
import com.google.api.services.playintegrity.v1.model.DecodeIntegrityTokenRequest;
import com.google.api.services.playintegrity.v1.model.DecodeIntegrityTokenResponse;
import com.google.api.services.playintegrity.v1.model.DeviceIntegrity;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torvetia.meter.ITAMHeartbeatUtil;
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;
import com.torvetia.odm.companion.util.fcm.NCAFirebaseMessaging;

import java.io.InputStream;
import java.util.Objects;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;

public class MeterSdkInstanceIDService extends FirebaseMessagingService {

    private static final String LOG_TAG = "NMS:MeterSdkInstanceIDService";
    private final String FROM = "From: ";
    private final String INTEGRITY = "integrity";
    private final String PLAY_INTEGRITY_DATA = "Play Integrity Data: ";
    private final String SEND_PLAY_REQUEST = "Send Play Integrity Request";
    private final String PLAY_INTEGRITY_REQ = "Google Play Integrity API req: ";
    /**
     * Cloud project number set on each integrity token request.
     */
    final long PROJECT_NUMBER = 1003005353461L;
    /**
     * Preference store used by the integrity listeners, including from the background decode
     * thread, to save verdicts and failure messages.
     */
    private final MeterSdkParams params;
    private final MeterSdkNames meterSdkNames;

    // [COMPANION - START]
    private NCAFirebaseMessaging ncaFirebaseMessaging;
    // [COMPANION - END]

    /**
     * Create 'MeterSdkInstanceIDService' instance
     */
    public MeterSdkInstanceIDService() {
        super();
        // Both singletons are fetched here because the fields are final and must be set in the
        // constructor.
        params = MeterSdkParams.getInstance();
        meterSdkNames = MeterSdkNames.getInstance();
    }

    @Override
    public void onCreate() {
        // The platform service setup runs first, then the companion handler is created, so it
        // exists before any message callback uses it.
        super.onCreate();

        // [COMPANION - START]
        ncaFirebaseMessaging = new NCAFirebaseMessaging(this);
        // [COMPANION - END]
    }

    /**
     * A new messaging token is kept and handed to the meter.
     */
    @Override
    public void onNewToken(@NonNull final String token) {
        // FcmManager writes the token to the "fcm.token" preference and notifies MeterSdk, without
        // checking its own running flag.
        FcmManager.getInstance().saveMasterToken(this, token);
    }

    /**
     * Process messages from FCM. (data and/or notification)
     * In this method, the FCM message checks for the "isForegroundService"-property.
     * <p> Based on the result, the MeterSdk will launch into a Foreground service by
     * calling the 'coldStartGateway'-method.
     *
     * @param remoteMessage message
     */
    @Override
    @WorkerThread
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        // Logs the delivered priority next to the priority the sender asked for.
        FDL.d(LOG_TAG, "FCM Priority: " + remoteMessage.getPriority() + "-" + remoteMessage.getOriginalPriority());

        // Read on every message and treated as false when the preference was never set.
        boolean companion_mode = MeterSdkParams.getInstance().getBoolPref(this, "companion_mode", false);
        if (companion_mode) {
            // In companion mode every other branch below is skipped, including the gateway start
            // and the integrity check.
            ncaFirebaseMessaging.onMessageReceived(remoteMessage);
        } else {
            // The key's presence alone ends handling: any value other than "true" returns without
            // starting the gateway, checking integrity or calling FcmManager.
            if (remoteMessage.getData().containsKey("isForegroundService")) {
                // Objects.equals tolerates a null value, and only the exact lowercase string
                // "true" matches.
                if (Objects.equals(remoteMessage.getData().get("isForegroundService"), "true")) {
                    // This call calls back into the UI thread, hence the runOnUiThread
                    runOnUiThread(() -> GatewayAdapter.getInstance(this).coldStartGateway());
                }
                return;
            }
            // Reached only when isForegroundService is absent, and again only the exact value
            // "true" counts.
            if (remoteMessage.getData().containsKey(INTEGRITY)
                    && remoteMessage.getData().get(INTEGRITY).equals("true")) {
                sendPlayIntegrityRequest();
                return;
            }
            // Only messages carrying neither control key reach FcmManager, which itself drops them
            // while its running flag is false.
            FDL.d(LOG_TAG, FROM + remoteMessage.getFrom());
            FcmManager.getInstance().handleRemoteMessage(remoteMessage);
        }
    }

    /**
     * Utility to run a runnable via the UI thread, used by onMessageReceived
     *
     * @param runnable The runnable to run
     */
    private void runOnUiThread(@NonNull final Runnable runnable) {
        // Posts to the main looper and returns at once, so the caller does not wait for the
        // runnable to run.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void sendPlayIntegrityRequest(){

        FDL.d(LOG_TAG, SEND_PLAY_REQUEST);

        // Without a SUCCESS result from Play Services nothing is requested, logged or stored.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            // Google Play Services is available.
            IntegrityManager integrityManager = IntegrityManagerFactory.create(getApplicationContext());
            // The nonce is the fixed prefix followed by the current time in milliseconds, e.g.
            // 12345 ms gives "Play Integrity Data: 12345".
            String nonce = PLAY_INTEGRITY_DATA + System.currentTimeMillis();
            // The request is asynchronous; its outcome reaches only the success and failure
            // listeners added below.
            Task<IntegrityTokenResponse> integrityTokenResponse = integrityManager.requestIntegrityToken(IntegrityTokenRequest.builder()
                    .setCloudProjectNumber(PROJECT_NUMBER)
                    // Set the nonce.
                    .setNonce(nonce)
                    .build());

            // Task success listeners added without an executor run on the main thread, so the
            // blocking decode call further down is moved to its own thread.
            integrityTokenResponse.addOnSuccessListener(new OnSuccessListener<IntegrityTokenResponse>() {
                @Override
                public void onSuccess(IntegrityTokenResponse integrityTokenResponse) {
                    try {
                        String integrityToken = integrityTokenResponse.token();

                        // Decode the integrity token via the Play Integrity API.
                        DecodeIntegrityTokenRequest decodeIntegrityTokenRequest = new DecodeIntegrityTokenRequest();
                        decodeIntegrityTokenRequest.setIntegrityToken(integrityToken);

                        // Load service account credentials.
                        Objects.requireNonNull(getClass().getClassLoader());
                        GoogleCredentials credentials;
                        // Service account credentials come from the classpath resource
                        // "credentials.json", and try-with-resources closes the stream once they
                        // are parsed.
                        try (InputStream credentialsStream = getClass().getClassLoader().getResourceAsStream("credentials.json")) {
                            credentials = GoogleCredentials.fromStream(credentialsStream);
                        }
                        HttpCredentialsAdapter credentialsAdapter = new HttpCredentialsAdapter(credentials);

                        NetHttpTransport transport = new NetHttpTransport();
                        JacksonFactory factory = new JacksonFactory();

                        PlayIntegrityRequestInitializer playIntegrityRequestInitializer = new PlayIntegrityRequestInitializer();

                        // Build the PlayIntegrity object.
                        PlayIntegrity playIntegrity = new PlayIntegrity.Builder(transport, factory, credentialsAdapter)
                                .setApplicationName(String.valueOf(getApplication()))
                                .setGoogleClientRequestInitializer(playIntegrityRequestInitializer)
                                .build();

                        // Decode the Integrity Token.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // execute() blocks until the decode request returns or throws.
                                    DecodeIntegrityTokenResponse decodeIntegrityTokenResponse = playIntegrity.v1()
                                            .decodeIntegrityToken(getPackageName(), decodeIntegrityTokenRequest)
                                            .execute();

                                    // Missing payload sections make these chained getters throw,
                                    // which jumps to the catch below and skips the remaining
                                    // preferences and the heartbeat.
                                    String verdict = decodeIntegrityTokenResponse.getTokenPayloadExternal().getAccountDetails().getAppLicensingVerdict();
                                    FDL.d(LOG_TAG, "appLicensingVerdict: " + verdict);

                                    params.putStringPref(getApplicationContext(), "verdict_app_licensing", verdict);

                                    String appRecognitionVerdict = decodeIntegrityTokenResponse.getTokenPayloadExternal().getAppIntegrity().getAppRecognitionVerdict();
                                    FDL.d(LOG_TAG, "appRecognitionVerdict: " + appRecognitionVerdict);
                                    params.putStringPref(getApplicationContext(), "verdict_app_recognition", appRecognitionVerdict);

                                    DeviceIntegrity deviceIntegrity = decodeIntegrityTokenResponse.getTokenPayloadExternal().getDeviceIntegrity();


                                    // Check if deviceIntegrity object is not null before accessing its method
                                    if (deviceIntegrity != null && deviceIntegrity.getDeviceRecognitionVerdict() != null) {
                                        // The device verdict is stored as the string form of the
                                        // returned value.
                                        String deviceRecognitionVerdict = deviceIntegrity.getDeviceRecognitionVerdict().toString();
                                        FDL.d(LOG_TAG, "deviceRecognitionVerdict: " + deviceRecognitionVerdict);
                                        params.putStringPref(getApplicationContext(), "verdict_device_recognition", deviceRecognitionVerdict);

                                    } else {
                                        // Handle the case when deviceIntegrity or its verdict is null Or blank
                                        FDL.d(LOG_TAG, "deviceRecognitionVerdict: blank");
                                        // An empty string is written when the device verdict is
                                        // absent, so a value saved by an earlier check does not
                                        // remain.
                                        params.putStringPref(getApplicationContext(), "verdict_device_recognition", "");
                                    }

                                    // Sent only after all three verdict preferences have been
                                    // written.
                                    ITAMHeartbeatUtil.getInstance().sendEMMHeartbeat(getApplicationContext(), ITAMHeartbeatUtil.EMMHeartbeatReason.INTEGRITY_VERDICT);
                                } catch (Error | Exception e) {
                                    // Errors are caught as well as exceptions, so any failure on
                                    // the decode thread is logged instead of escaping the thread.
                                    FDL.d(LOG_TAG, PLAY_INTEGRITY_REQ + e.getMessage());
                                }
                            }
                        });

                        // The listener returns at once; the decode result is handled only inside
                        // the thread.
                        thread.start();

                    } catch (Exception e) {
                        // Catches failures before the thread starts, such as loading credentials
                        // or building the client; these are only logged and no preference is
                        // written.
                        FDL.d(LOG_TAG, PLAY_INTEGRITY_REQ + e.getMessage());
                    }
                }
            });

            // Both branches log the exception message and save it under "play_integrity_request";
            // no verdict preferences are written on this path.
            integrityTokenResponse.addOnFailureListener(e -> {

                if(e instanceof ApiException){
                    ApiException apiException = (ApiException) e;
                    FDL.d(LOG_TAG, PLAY_INTEGRITY_REQ + apiException.getMessage());
                    params.putStringPref(getApplicationContext(), "play_integrity_request", apiException.getMessage());

                } else {
                    FDL.d(LOG_TAG, PLAY_INTEGRITY_REQ + e.getMessage());
                    params.putStringPref(getApplicationContext(), "play_integrity_request", e.getMessage());
                }

            });
        }
    }

}
