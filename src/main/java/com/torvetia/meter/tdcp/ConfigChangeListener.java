package com.torvetia.meter.tdcp;

import android.content.Context;

import org.json.JSONObject;

/**
 * Base listener for config changes. Subclasses override onChange to react to a changed config field.
 */
public class ConfigChangeListener {
    // DEPENDENCIES
    private static final ConfigChangeListener instance = new ConfigChangeListener();

    /**
     * The base instance ignores every change, because onChange does nothing until a subclass
     * overrides it.
     */
    public static ConfigChangeListener getInstance() {
        return instance;
    }

    /**
     * onChange
     * @param context The context
     * @param name The name of the changed field
     * @param value The config holding the value
     */
    public void onChange(Context context, String name, JSONObject value) {}
}
