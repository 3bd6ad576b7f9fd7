package standin.play;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play services and the Play Store's integrity service under Robolectric (the
 * hosts that hand out messaging tokens, deliver push messages and answer integrity requests). The
 * shadows in this package put it in place of the libraries' calls into those hosts:
 * ShadowGmsRpc (tokens), ShadowGoogleApiAvailability (Play services is there),
 * ShadowIntegrityManagerFactory (the integrity service). deliver() hands the app a push message.
 */
public final class PlayServices {
    private static final Map<String, String> tokens = new HashMap<>();
    private static int integrityError;
    private static long messageCount;

    private PlayServices() {
    }

    /**
     * The messaging token of the app with this Firebase app id, made at its first request and kept
     * until reset() (a new install).
     */
    public static synchronized String token(String appId) {
        return tokens.computeIfAbsent(appId, id -> id.replace(':', '_') + ":" + UUID.randomUUID());
    }

    /**
     * The integrity service refuses the next requests with this error code; 0 lets it answer.
     */
    public static synchronized void refuseIntegrity(int errorCode) {
        integrityError = errorCode;
    }

    static synchronized int integrityError() {
        return integrityError;
    }

    /**
     * Delivers a push message to the app as Play services does: the messaging RECEIVE broadcast to
     * the app's receiver, with the data as extras and, when a title or body is given, the
     * notification. A high-priority message is delivered as a foreground broadcast.
     */
    public static void deliver(Context context, String from, Map<String, String> data, String title, String body,
                               boolean highPriority) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
        synchronized (PlayServices.class) {
            intent.putExtra("google.message_id", "0:" + (++messageCount) + "%" + from);
        }
        intent.putExtra("from", from);
        intent.putExtra("google.delivered_priority", highPriority ? "high" : "normal");
        data.forEach(intent::putExtra);
        if (title != null || body != null) {
            intent.putExtra("gcm.n.e", "1").putExtra("gcm.n.title", title).putExtra("gcm.n.body", body);
        }
        if (highPriority) {
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        // The sender is Play services, which holds the permission that the receiver asks for.
        Shadows.shadowOf((Application) context.getApplicationContext())
                .grantPermissions("com.google.android.c2dm.permission.SEND");
        context.sendBroadcast(intent);
    }

    static synchronized void reset() {
        tokens.clear();
        integrityError = 0;
    }
}
