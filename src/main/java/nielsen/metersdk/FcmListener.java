package nielsen.metersdk;

import java.util.Map;

/**
 * The app that runs the meter SDK hears the messaging token and the push messages that the SDK is
 * handed (MeterSdk.fcmTokenRefreshed, fcmDataMessage, fcmNotificationMessage).
 */
public interface FcmListener {
    void onTokenRefreshed(String token);

    void onDataMessage(Map<String, String> data);

    void onNotificationMessage(String title, String body);
}
