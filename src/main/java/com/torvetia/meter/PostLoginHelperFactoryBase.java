package com.torvetia.meter;

import android.content.Context;

/**
 * Hands out the post-login helper of the device's market.
 */
public abstract class PostLoginHelperFactoryBase {

    public abstract PostLoginHelperBase getInstance(Context context);
}
