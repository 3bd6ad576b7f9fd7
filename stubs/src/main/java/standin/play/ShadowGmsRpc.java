package standin.play;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Robolectric shadow (stand-in for Google Play services): Firebase Messaging's token request is
 * answered by PlayServices with the token of the app's Firebase app id.
 */
@Implements(className = "com.google.firebase.messaging.GmsRpc", isInAndroidSdk = false)
public class ShadowGmsRpc {
    @Implementation
    protected Task<String> getToken() {
        return Tasks.forResult(PlayServices.token(FirebaseApp.getInstance().getOptions().getApplicationId()));
    }

    @Resetter
    public static void reset() {
        PlayServices.reset();
    }
}
