package com.torvetia.meter.tdcp;

/**
 * Define the config version
 * IMPORTANT: increase version when the config changes
 */
public class Config {
    public static Config getInstance() {
        return instance;
    }

    // FIELDS
    final String CONFIG_VERSION = "config_version";
    /**
     * DefaultConfig.setDefaultConfig stores this under the CONFIG_VERSION key.
     */
    final int CURRENT_CONFIG_VERSION = 12;

    // DEPENDENCIES
    private static final Config instance = new Config();

    /**
     * Constructor
     */
    public Config() {}
}
