/*
 * Carries the fields of a compliance report as one process-wide instance, filled by chained
 * setters and read by getters. The @SerializedName annotations set the snake_case keys Gson uses
 * when the object is turned into JSON. ComplianceRepository logs it through toString and passes it
 * to the compliance API as the request body. Because every caller gets the same instance, a value
 * set for one report stays in place for the next one unless it is overwritten.
 */
package com.torvetia.meter.models.compliance;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ComplianceRequest {

    /**
     * Created lazily by getInstance and never reset, so it lives for the rest of the process.
     */
    private static ComplianceRequest instance = null;

    @SerializedName("country_code")
    private String countryCode;

    @SerializedName("household_id")
    private String householdId;

    @SerializedName("os_version")
    private String osVersion;

    /**
     * Kept as a String rather than a boolean, so it is serialized as a JSON string and takes
     * whatever text the caller passes.
     */
    @SerializedName("are_notifications_enabled")
    private String areNotificationsEnabled;

    @SerializedName("meter_version")
    private String meterVersion;

    @SerializedName("business_unit")
    private String businessUnit;

    @SerializedName("panelist_id")
    private String panelistId;

    /**
     * Each entry is serialized through ParamItem's own parameter_key, parameter_value and
     * parameter_reason names.
     */
    @SerializedName("parameter_list")
    private List<ParamItem> parameterList;

    @SerializedName("mobile_id")
    private String mobileId;

    @SerializedName("hardware_id")
    private String hardwareId;

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private ComplianceRequest() {
    }

    /**
     * Synchronized so that two threads calling this at the same moment cannot each create an
     * instance; the setters and getters are not synchronized.
     */
    public synchronized static ComplianceRequest getInstance() {
        if (instance == null) {
            instance = new ComplianceRequest();
        }
        return instance;
    }

    //Setters
    public ComplianceRequest setCountryCode(String countryCode) {
        // Each setter returns the same instance, so calls chain, as in
        // getInstance().setCountryCode(a).setHouseholdId(b), and every change lands on the shared
        // object.
        this.countryCode = countryCode;
        return this;
    }

    public ComplianceRequest setHouseholdId(String householdId) {
        this.householdId = householdId;
        return this;
    }

    public ComplianceRequest setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public ComplianceRequest setAreNotificationsEnabled(String areNotificationsEnabled) {
        this.areNotificationsEnabled = areNotificationsEnabled;
        return this;
    }

    public ComplianceRequest setMeterVersion(String meterVersion) {
        this.meterVersion = meterVersion;
        return this;
    }

    public ComplianceRequest setBusinessUnit(String businessUnit) {
        this.businessUnit = businessUnit;
        return this;
    }

    public ComplianceRequest setPanelistId(String panelistId) {
        this.panelistId = panelistId;
        return this;
    }

    /**
     * The list reference is stored as given, so later changes the caller makes to that list appear
     * in the request.
     */
    public ComplianceRequest setParameterList(List<ParamItem> parameterList) {
        this.parameterList = parameterList;
        return this;
    }

    public ComplianceRequest setMobileId(String mobileId) {
        this.mobileId = mobileId;
        return this;
    }

    public ComplianceRequest setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
        return this;
    }

    //Getters
    public String getCountryCode() {
        return countryCode;
    }

    public String getHouseholdId() {
        return householdId;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAreNotificationsEnabled() {
        return areNotificationsEnabled;
    }

    public String getMeterVersion() {
        return meterVersion;
    }

    public String getBusinessUnit() {
        return businessUnit;
    }

    public String getPanelistId() {
        return panelistId;
    }

    public List<ParamItem> getParameterList() {
        return parameterList;
    }

    public String getMobileId() {
        return mobileId;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    /**
     * Unset fields print as 'null' inside the quotes, and the parameter list prints through each
     * ParamItem's toString.
     */
    @Override
    public String toString() {
        return "ComplianceRequest{" +
                "countryCode='" + countryCode + '\'' +
                ", householdId='" + householdId + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", areNotificationsEnabled='" + areNotificationsEnabled + '\'' +
                ", meterVersion='" + meterVersion + '\'' +
                ", businessUnit='" + businessUnit + '\'' +
                ", panelistId='" + panelistId + '\'' +
                ", parameterList=" + parameterList +
                ", mobileId='" + mobileId + '\'' +
                ", hardwareId='" + hardwareId + '\'' +
                '}';
    }
}
