package com.torvetia.meter.tdcp;

import nielsen.metersdk.utilities.Responses;

/**
 * The response labels of the upgrade endpoint, a Responses like PlvResponses. No upgrade code has
 * a label yet.
 */
public class UpgradeResponses extends Responses {

    private static final UpgradeResponses instance = new UpgradeResponses();

    public static UpgradeResponses getInstance() {
        return instance;
    }

    private UpgradeResponses() {
    }
}
