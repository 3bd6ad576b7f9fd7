package com.torvetia.meter;

import android.content.Context;

/**
 * What the app does after login for a market: which screen the SDK's state leads to, whether
 * the EULA is skipped, and what happens when the panelist is invalidated or the market of the
 * device changes (LoginHelperFactory tells it).
 */
public abstract class PostLoginHelperBase {

    public abstract void changeBusinessUnit(Context context);

    public abstract boolean isSkipEula();

    public abstract void invalidatePanelist(Context context);

    public abstract void checkAppSettingsAndShowMainUI(Context context, String tag, MeterSdkWrapperListener listener,
            MeterUIInteractions meterUIInteractions, MeterSdkState state, MeterUIInteractions.Status status,
            boolean forceStatusUpdate);

    public abstract void dismissOpenDialog(Context context, String tag, MeterSdkWrapperListener listener,
            MeterUIInteractions meterUIInteractions);

    public abstract void eulaUpdateReceived(Context context, String tag, MeterSdkWrapperListener listener,
            MeterSdkState state, MeterUIInteractions.Status status, boolean isEulaAccepted, boolean isUnregistered);

    public abstract void showMainUI(Context context, String tag, MeterSdkWrapperListener listener, MeterSdkState state,
            MeterUIInteractions.Status status, boolean isEulaAccepted, boolean isUnregistered);

    public abstract void updateUIState(Context context, String tag, MeterSdkWrapperListener listener,
            MeterSdkState state, MeterUIInteractions.Status status);
}
