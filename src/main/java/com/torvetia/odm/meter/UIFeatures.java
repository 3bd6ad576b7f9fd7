package com.torvetia.odm.meter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;

import androidx.annotation.NonNull;

import com.torvetia.odm.metersdkapplication.GUIHelper;

/**
 * The UI behaviour that depends on the kind of device: getInstance(Context) gives the features
 * of a phone or of a tablet (resource bool isDeviceTablet).
 */
public class UIFeatures {
    @NonNull
    private static final UIFeatures instance = new UIFeatures();

    @NonNull
    private final DeviceUIFeatures phoneFeatures = new DeviceUIFeatures(false);
    @NonNull
    private final DeviceUIFeatures tabletFeatures = new DeviceUIFeatures(true);

    public UIFeatures() {
    }

    @NonNull
    public static UIFeatures getInstance() {
        return instance;
    }

    @NonNull
    public DeviceUIFeatures getInstance(@NonNull final Context context) {
        return GUIHelper.isDeviceTablet(context) == GUIHelper.DEVICE_TYPE_IS_TABLET ? tabletFeatures : phoneFeatures;
    }

    /**
     * The features of one kind of device.
     */
    public static class DeviceUIFeatures {
        private final boolean tablet;

        DeviceUIFeatures(final boolean tablet) {
            this.tablet = tablet;
        }

        /**
         * Gives view the focus, so that a keyboard or D-pad user starts on it. In touch mode only a
         * view focusable in touch mode takes it.
         */
        public void requestFocus(@NonNull final View view) {
            view.requestFocus();
        }

        /**
         * Phones show the screens in portrait only; tablets follow the device's orientation.
         */
        public void handleOrientation(@NonNull final Activity activity) {
            if (!tablet) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
}
