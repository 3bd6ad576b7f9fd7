package com.torvetia.odm.metersdkapplication.ui.webpermissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import nielsen.metersdk.fdl.FDL;

/**
 * Asks, one step after the other, for the runtime permissions that the gateway (find-a-meter)
 * needs while the web app is used: Bluetooth scan and connect (Android 12 and later), location,
 * then background location (Android 10 and later). The steps form the
 * {@link #getPermissionHandlerChain() permission handler chain}; the screen asks each unsatisfied
 * step once and then closes. Needs a manifest entry.
 */
public class WebPermissionActivity extends Activity {

    private static final String TAG = "NMS:WebPermissionActivity";
    private static final int REQUEST_CODE = 6;

    private static final PermissionHandlerChain permissionHandlerChain = new PermissionHandlerChain();

    private int step = -1;

    public static PermissionHandlerChain getPermissionHandlerChain() {
        return permissionHandlerChain;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FDL.d(TAG, "onCreate");
        requestNext();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            requestNext();
        }
    }

    /**
     * Asks for the next unsatisfied step after the current one, or closes when there is none.
     */
    private void requestNext() {
        final List<PermissionHandler> handlers = permissionHandlerChain.handlers;
        for (step = step + 1; step < handlers.size(); step++) {
            final PermissionHandler handler = handlers.get(step);
            if (!handler.isSatisfied(this)) {
                FDL.d(TAG, "requestPermissions - step: " + step);
                requestPermissions(handler.permissions, REQUEST_CODE);
                return;
            }
        }
        finish();
    }

    /**
     * The permission steps, in the order they are asked.
     */
    public static final class PermissionHandlerChain {

        private final List<PermissionHandler> handlers = new ArrayList<>();

        private PermissionHandlerChain() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                handlers.add(new PermissionHandler(Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT));
            }
            handlers.add(new PermissionHandler(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Asked on its own: Android 11 and later refuse it together with the others.
                handlers.add(new PermissionHandler(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
            }
        }

        /**
         * The screen that asks for the missing permissions, or null when every step is satisfied.
         */
        public Class<? extends Activity> getUnsatisfiedActivityClass(final Context context) {
            for (PermissionHandler handler : handlers) {
                if (!handler.isSatisfied(context)) {
                    return WebPermissionActivity.class;
                }
            }
            return null;
        }
    }

    /**
     * One step: satisfied when all its permissions are granted.
     */
    private static final class PermissionHandler {

        private final String[] permissions;

        private PermissionHandler(final String... permissions) {
            this.permissions = permissions;
        }

        private boolean isSatisfied(final Context context) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
    }
}
