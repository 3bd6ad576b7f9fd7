package com.torvetia.odm.metersdkapplication.error;

/**
 * A page load error of one of the app's web screens, shown by DelayErrorRunnable once its delay
 * has passed without the page loading.
 */
public abstract class EMMError {

    public abstract void show();
}
