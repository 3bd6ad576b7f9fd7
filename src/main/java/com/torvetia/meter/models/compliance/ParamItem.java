/*
 * Holds one key and value pair plus a reason string, serialized by Gson under parameter_key,
 * parameter_value and parameter_reason, for use in a compliance request's parameter list.
 */
package com.torvetia.meter.models.compliance;

import com.google.gson.annotations.SerializedName;

public class ParamItem {

    @SerializedName("parameter_value")
    private String parameterValue;

    @SerializedName("parameter_key")
    private String parameterKey;

    @SerializedName("parameter_reason")
    private String parameterReason;

    /**
     * Arguments come in key, value, reason order, although the fields are assigned in a different
     * order.
     */
    public ParamItem(String parameterKey, String parameterValue, String parameterReason) {
        this.parameterValue = parameterValue;
        this.parameterKey = parameterKey;
        this.parameterReason = parameterReason;
    }

    public ParamItem(String parameterKey, String parameterValue) {
        this.parameterValue = parameterValue;
        this.parameterKey = parameterKey;
        // When no reason is given it defaults to "user action", so the reason is never null
        // through this constructor.
        this.parameterReason = "user action";
    }

    /**
     * Key and value can change after construction, but the reason has no setter and stays as set
     * by the constructor.
     */
    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }

    public void setParameterKey(String parameterKey) {
        this.parameterKey = parameterKey;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public String getParameterKey() {
        return parameterKey;
    }

    public String getParameterReason() {
        return parameterReason;
    }

    @Override
    public String toString() {
        return "ParamItem{" +
                "parameterValue='" + parameterValue + '\'' +
                ", parameterKey='" + parameterKey + '\'' +
                ", parameterReason='" + parameterReason + '\'' +
                '}';
    }
}
