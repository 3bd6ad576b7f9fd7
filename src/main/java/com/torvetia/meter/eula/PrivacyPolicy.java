/*
 * Holds one privacy-policy entry (language, default flag, link, version) and converts it between a
 * JSONObject and an Android Parcel. The only public ways to build one are fromJSON and CREATOR.
 * fromJSON accepts alternate keys and fills in a default version. writeToParcel must write fields
 * in the order the Parcel constructor reads them. Unlike language and link, the version can be
 * replaced later through setVersion.
 */
package com.torvetia.meter.eula;

import android.os.Parcel;
import android.os.Parcelable;

import nielsen.metersdk.utilities.CrashlyticsUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyPolicy implements Parcelable {


    private static final String TAG = "NMS:PrivacyPolicy";

    private final String PRIVACY_POLICY_LANG_IS_NULL = "PRIVACY POLICY Language is null";
    private static final String ERROR_CREATING_FROM_JSON = "Error creating PRIVACY POLICY from JSON ";
    private final String ERROR_CONVERTING_TO_JSON = "Error converting PRIVACY POLICY to JSON ";

    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();

    private final String mLanguage;

    private boolean mIsDefault;

    private final String mLink;

    /**
     * Not final because PrivacyPolicyUtil.getPrivacyPolicy overwrites each parsed version with the
     * one it is given.
     */
    private String mVersion;

    protected PrivacyPolicy(Parcel in) {
        mLanguage = in.readString();
        // The flag comes back from the string written by writeToParcel. parseBoolean yields false
        // for null or for any text other than "true", ignoring case.
        mIsDefault = Boolean.parseBoolean(in.readString());
        mLink = in.readString();
        mVersion = in.readString();
        if (mLanguage == null) {
            crashlyticsUtil.e(TAG, PRIVACY_POLICY_LANG_IS_NULL, new Exception());
        }
    }

    private PrivacyPolicy(String language, boolean isDefault, String link, String version) {
        mLanguage = language;
        mIsDefault = isDefault;
        mLink = link;
        mVersion = version;
        // A null language is reported but does not stop construction.
        if (mLanguage == null) {
            crashlyticsUtil.e(TAG, PRIVACY_POLICY_LANG_IS_NULL, new Exception());
        }
    }

    public static final Creator<PrivacyPolicy> CREATOR = new Creator<PrivacyPolicy>() {
        @Override
        public PrivacyPolicy createFromParcel(Parcel in) {
            return new PrivacyPolicy(in);
        }

        @Override
        public PrivacyPolicy[] newArray(int size) {
            return new PrivacyPolicy[size];
        }
    };

    public String getLanguage() {
        return mLanguage;
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    public void setDefault(boolean aDefault) {
        mIsDefault = aDefault;
    }

    public String getLink() {
        return mLink;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order must match the Parcel constructor: language, default, link, version.
        parcel.writeString(mLanguage);
        parcel.writeString(String.valueOf(mIsDefault));
        parcel.writeString(mLink);
        parcel.writeString(mVersion);
    }

    /**
     * Null fields are left out, because org.json removes a key put with null. The key names match
     * the ones fromJSON checks first.
     */
    public JSONObject toJSON() {
        JSONObject retVal = new JSONObject();
        try {
            retVal.put("language", mLanguage);
            retVal.put("default", mIsDefault);
            retVal.put("link", mLink);
            retVal.put("version", mVersion);
        } catch (JSONException e) {
            crashlyticsUtil.e(TAG, ERROR_CONVERTING_TO_JSON, e);
        }
        return retVal;
    }

    /**
     * Returns null on malformed text as well as when the delegated parse fails.
     */
    static PrivacyPolicy fromJSON(String jsonString) {
        PrivacyPolicy retVal = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            retVal = fromJSON(jsonObject);
        } catch (JSONException e) {
            CrashlyticsUtil.getInstance().e(TAG, ERROR_CREATING_FROM_JSON, e);
        }
        return retVal;
    }

    /**
     * Reads "language" before "lang" and "link" before "text"; isNull is true for a missing key or
     * JSON null. Example: {"language":"fr","lang":"en"} yields "fr". A missing "default" gives
     * false, and a missing "version" gives the fixed default.
     */
    public static PrivacyPolicy fromJSON(JSONObject jsonObject) {
        PrivacyPolicy retVal;
        try {
            String language = null;
            if (!jsonObject.isNull("language")) {
                language = jsonObject.getString("language");
            } else if (!jsonObject.isNull("lang")) {
                language = jsonObject.getString("lang");
            }
            boolean isDefault = jsonObject.isNull("default") ? false : jsonObject.getBoolean("default");
            String link = null;
            if (!jsonObject.isNull("link")) {
                link = jsonObject.getString("link");
            } else if (!jsonObject.isNull("text")) {
                link = jsonObject.getString("text");
            }
            String version;
            if (!jsonObject.isNull("version")) {
                version = jsonObject.getString("version");
            } else {
                version = "20140801";
            }
            retVal = new PrivacyPolicy(language, isDefault, link, version);
        } catch (JSONException e) {
            CrashlyticsUtil.getInstance().e(TAG, ERROR_CREATING_FROM_JSON, e);
            retVal = null;
        }
        return retVal;
    }
}
