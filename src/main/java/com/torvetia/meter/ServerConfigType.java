package com.torvetia.meter;

/**
 * The server environment a build talks to. The servers' addresses themselves come from the
 * settings (see DefaultConfig).
 */
public enum ServerConfigType {
    PROD,
    UAT,
    STAGE,
    QA,
    DEV
}
