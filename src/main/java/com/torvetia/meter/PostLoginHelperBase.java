package com.torvetia.meter;

import android.content.Context;

/**
 * What the app does after login for a market; LoginHelperFactory tells it when the market of the
 * device changes.
 */
public abstract class PostLoginHelperBase {

    public abstract void changeBusinessUnit(Context context);
}
