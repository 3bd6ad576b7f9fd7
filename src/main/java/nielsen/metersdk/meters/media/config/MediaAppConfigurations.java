package nielsen.metersdk.meters.media.config;

import android.content.Context;

import java.util.List;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.models.AppIdentity;
import nielsen.metersdk.models.AppIdentityFactory;

/**
 * The media measurement settings of the installed apps, kept in step with the app audit.
 */
public class MediaAppConfigurations {
    private static final String TAG = "NMS:MediaAppConfigurations";

    private List<AppIdentity> appIdentities = AppIdentityFactory.getInstance().getList();

    /**
     * Takes the apps that the last app audit found.
     */
    public void update(Context context) {
        appIdentities = AppIdentityFactory.getInstance().getList();
        FDL.d(TAG, "update: " + appIdentities.size() + " apps");
    }
}
