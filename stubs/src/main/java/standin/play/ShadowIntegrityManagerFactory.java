package standin.play;

import android.content.Context;

import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow (stand-in for the Play Store's integrity service): the integrity manager asks
 * PlayStoreIntegrity instead of binding to the Play Store.
 */
@Implements(value = IntegrityManagerFactory.class, isInAndroidSdk = false)
public class ShadowIntegrityManagerFactory {
    @Implementation
    protected static IntegrityManager create(Context context) {
        return new PlayStoreIntegrity(context.getPackageName());
    }
}
