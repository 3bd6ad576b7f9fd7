/*
 * Holds one end-user agreement entry (language, link, version, default and multipage flags) and
 * converts it between direct construction, an Android Parcel and a JSONObject. fromJSON accepts
 * alternate keys and fills defaults before calling the public constructor. toJSON writes the keys
 * fromJSON checks first. writeToParcel and the Parcel constructor must use the same field order.
 * Every construction path reports a null language through crashlyticsUtil but still builds the
 * object.
 */
package com.torvetia.meter.eula;

import android.os.Parcel;
import android.os.Parcelable;

import nielsen.metersdk.utilities.CrashlyticsUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Eula implements Parcelable {


    private static final String TAG = "NMS:Eula";

    private static final String ERROR_CREATING_FROM_JSON = "Error creating Eula from JSON ";
    private final String EULA_LANG_IS_NULL = "Eula Language is null";
    private final String ERROR_CONVERTING_TO_JSON = "Error converting Eula to JSON ";

    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();

    private final String mLanguage;

    /**
     * Not final, unlike language, link and version, because setDefault and setMultipage may change
     * the flags after construction.
     */
    private boolean mIsDefault;

    private final String mLink;

    private boolean mIsMultipage;

    private final String mVersion;

    public Eula(String language, boolean isDefault, String link, String version, boolean isMultipage) {
        mLanguage = language;
        mIsDefault = isDefault;
        mLink = link;
        mIsMultipage = isMultipage;
        mVersion = version;
        // A null language is only reported, so getLanguage can still return null afterwards.
        if (mLanguage == null) {
            crashlyticsUtil.e(TAG, EULA_LANG_IS_NULL, new Exception());
        }
    }


    protected Eula(Parcel in) {
        mLanguage = in.readString();
        // Booleans travel as the strings "true" or "false", and parseBoolean turns null or any
        // other text into false. Reads must follow the write order: language, default, link,
        // multipage, version.
        mIsDefault = Boolean.parseBoolean(in.readString());
        mLink = in.readString();
        mIsMultipage = Boolean.parseBoolean(in.readString());
        mVersion = in.readString();
        if (mLanguage == null) {
            crashlyticsUtil.e(TAG, EULA_LANG_IS_NULL, new Exception());
        }
    }

    public static final Creator<Eula> CREATOR = new Creator<Eula>() {
        @Override
        public Eula createFromParcel(Parcel in) {
            return new Eula(in);
        }

        @Override
        public Eula[] newArray(int size) {
            return new Eula[size];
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

    public void setMultipage(boolean multipage) {
        mIsMultipage = multipage;
    }

    public boolean isMultipage() {
        return mIsMultipage;
    }

    public String getVersion() {
        return mVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mLanguage);
        parcel.writeString(String.valueOf(mIsDefault));
        parcel.writeString(mLink);
        parcel.writeString(String.valueOf(mIsMultipage));
        parcel.writeString(mVersion);
    }

    /**
     * org.json removes a key that is put with a null value, so a null language, link or version is
     * absent from the output. fromJSON then reads language and link back as null, but gives
     * version its fixed default.
     */
    public JSONObject toJSON() {
        JSONObject retVal = new JSONObject();
        try {
            retVal.put("language", mLanguage);
            retVal.put("default", mIsDefault);
            retVal.put("link", mLink);
            retVal.put("multipage", mIsMultipage);
            retVal.put("version", mVersion);
        } catch (JSONException e) {
            crashlyticsUtil.e(TAG, ERROR_CONVERTING_TO_JSON, e);
        }
        return retVal;
    }

    /**
     * Returns null both when the text is not a JSON object and when the delegated parse fails.
     */
    static Eula fromJSON(String jsonString) {
        Eula retVal = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            retVal = fromJSON(jsonObject);
        } catch (JSONException e) {
            CrashlyticsUtil.getInstance().e(TAG, ERROR_CREATING_FROM_JSON, e);
        }
        return retVal;
    }

    /**
     * Prefers "language" over "lang" and "link" over "text". isNull is true for a missing key and
     * for JSON null alike. Example: {"lang":"de","text":"a.html","multipage":"true"} gives
     * language "de" and link "a.html". Multipage is true because org.json coerces the string, and
     * default is false.
     */
    public static Eula fromJSON(JSONObject jsonObject) {
        Eula retVal;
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
            boolean isMultipage = jsonObject.isNull("multipage") ? false : jsonObject.getBoolean("multipage");
            String version;
            if (!jsonObject.isNull("version")) {
                version = jsonObject.getString("version");
            } else {
                version = "20140801";
            }
            retVal = new Eula(language, isDefault, link, version, isMultipage);
        } catch (JSONException e) {
            CrashlyticsUtil.getInstance().e(TAG, ERROR_CREATING_FROM_JSON, e);
            retVal = null;
        }
        return retVal;
    }

}
