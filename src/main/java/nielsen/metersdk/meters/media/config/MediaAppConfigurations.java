package nielsen.metersdk.meters.media.config;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.models.AppIdentity;
import nielsen.metersdk.models.AppIdentityFactory;
import nielsen.metersdk.models.MediaInfo;
import nielsen.metersdk.utilities.PackagerManagerUtilFactory;

/**
 * The media measurement settings of the installed apps, kept in step with the app audit, and the
 * home and system UI packages whose media is never credited.
 */
public class MediaAppConfigurations {
    private static final String TAG = "NMS:MediaAppConfigurations";
    private static final String SYSTEM_UI_PACKAGE = "com.android.systemui";

    private List<AppIdentity> appIdentities = AppIdentityFactory.getInstance().getList();
    // Null until the first update.
    private volatile Set<String> homeOrSystemUIPackages;

    /**
     * Takes the apps that the last app audit found and the launchers installed now.
     */
    public void update(Context context) {
        appIdentities = AppIdentityFactory.getInstance().getList();
        Set<String> packages = new HashSet<>();
        packages.add(SYSTEM_UI_PACKAGE);
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo resolveInfo : PackagerManagerUtilFactory.getInstance().get().getResolveInfoList(context, homeIntent, 0)) {
            packages.add(resolveInfo.activityInfo.packageName);
        }
        homeOrSystemUIPackages = packages;
        FDL.d(TAG, "update: " + appIdentities.size() + " apps, home and system UI: " + packages);
    }

    public boolean isLoaded() {
        return homeOrSystemUIPackages != null;
    }

    /**
     * The configuration for packageName's media sessions; every app has the default one.
     */
    public MediaAppConfiguration get(String packageName) {
        return DefaultMediaAppConfigurationFactory.getInstance().DEFAULT_APP_CONFIGURATION;
    }

    public boolean isHomeOrSystemUIPackage(String packageName) {
        return homeOrSystemUIPackages.contains(packageName);
    }

    /**
     * Which element of the mixed, session state and audio duration results is compared, in that
     * order.
     */
    public int[] getDurationId(MediaInfo mediaInfo, StringBuilder sb) {
        int durationId = mediaInfo.getMediaAppConfiguration().durationId;
        return new int[]{durationId, durationId, durationId};
    }
}
