/*
 * Supplies the fixed JSON key strings for TDCP AWS messages through package-private getters on one
 * shared instance. The constructor calls getInstance on two other singletons and discards the
 * results. No getter takes arguments or reads any state besides its constant.
 */
package com.torvetia.meter.tdcp.aws;

import com.torvetia.meter.MeterSdkWrapperConstants;
import com.torvetia.meter.utilities.PLVUtil;

import nielsen.metersdk.utilities.MeterSdkNames;

/**
 * Key names used in TDCP AWS messages.
 */
public class TdcpNamesJson {

    private static final TdcpNamesJson instance = new TdcpNamesJson();

    public static TdcpNamesJson getInstance() {
        return instance;
    }

    private final MeterSdkNames tdcpNames = MeterSdkNames.getInstance();

    public TdcpNamesJson() {
        MeterSdkWrapperConstants.getInstance();
        PLVUtil.getInstance();
    }

    private final String USERNAME = "username";
    private final String PASSWORD = "password";
    private final String JWT_TOKEN = "jwt_token";
    private final String MOBILE_ID = "mobileid";
    private final String COUNTRY_CODE = "countrycode";
    private final String COUNTRY_ID = "countryid";
    private final String PANELIST_ID = "panelistid";

    String getUsernameKey() {
        return USERNAME;
    }

    String getPasswordKey() {
        return PASSWORD;
    }

    String getJwtTokenKey() {
        return JWT_TOKEN;
    }

    String getMobileIdKey() {
        return MOBILE_ID;
    }

    String getCountryCodeKey() {
        return COUNTRY_CODE;
    }

    /**
     * Returns the "panelistid" key, a key name rather than an ID value despite the getter lacking
     * the Key suffix.
     */
    String getPanelistId() {
        return PANELIST_ID;
    }

    String getCountryIdKey() {
        return COUNTRY_ID;
    }
}
