/*
 * Stores SDK parameters in an Android SharedPreferences file, with every key and value passed
 * through EncryptUtils, and reads them back as typed values. Typed put*Pref methods check and
 * normalize a value, then hand it to update or delete. Those methods write through updateParam or
 * deleteParam and then call onChanged or onError on every registered listener. verifyTagValue
 * picks the typed writer from the schema type of the name. Getters decode and parse the stored
 * text, or fall back to a default. Multi-value entries are kept as string sets, optionally
 * prefixed with positions to keep order, and collectParams dumps all decoded entries as JSON.
 */
package nielsen.metersdk.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.schema.MeterSdkSchema;
import nielsen.metersdk.schema.SimpleType;
import nielsen.metersdk.schema.SimpleTypes;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton; apart from the preference file itself, its only mutable state is the
 * listener list, so every caller notifies the same listeners.
 */
public class MeterSdkParams {

    /**
     * Stays null until the first getInstance call builds the instance.
     */
    private static MeterSdkParams instance = null;

    public static MeterSdkParams getInstance() {
        // The outer test skips locking once the instance exists; the inner test, under the class
        // lock, stops two threads that both passed the outer test from each building an instance.
        if (instance == null) {
            synchronized(MeterSdkParams.class) {
                if (instance == null) {
                    instance = new MeterSdkParams();
                }
            }
        }
        return instance;
    }

    private final String TAG = "NMS:MeterSdkParams";

    private final CommonStrings commonStrings = CommonStrings.getInstance();
    private final CommonSeps commonSeps = CommonSeps.getInstance();

    private final BooleanUtil booleanUtil = BooleanUtil.getInstance();

    private final MeterSdkSchema schema = MeterSdkSchema.getInstance();

    /**
     * Listeners that onChange and onError call in registration order;
     * registerOnParamChangeListener replaces an entry with a matching name instead of adding a
     * second one.
     */
    private final ArrayList<OnMeterSdkParamChangeListener> onParamChangeListenerList = new ArrayList<OnMeterSdkParamChangeListener>();

    final private String PREFERENCE_UNAVAILABLE = "preference unavailable with name: ";

    private final String ONERROR = "onError";
    private final String LISTENER_ALREADY_REGISTERED = "registerOnParamChangeListener - removing old duplicate with name: ";

    private final String VERIFY_TAG_VALUE = "verifyTagValue - name=";
    private final String VERITY_TAG_VALUE_WITH_NAMES = "verifyTagValueWithNames - name=";

    private final String VALUE = ", value=";
    private final String TYPE = ", type=";

    private final String SET_PARAM_VALUES = "setParamValues - ";
    private final String DELETE_KEY = "delete - key: ";
    private final String UPDATE_KEY = "update - key: ";
    private final String _VALUE_ = " value: ";

    /**
     * Name of the preferences file behind the name-based getters and setters, the setParamValues
     * and getParamValues families, collectParams and clear.
     */
    public final String PARAMS = "params";

    /**
     * Placeholders that collectParams reports in place of a key or value that is null, fails to
     * decode, or is neither a string nor a set.
     */
    private final String WRONG_KEY = "!WRONG KEY!";
    private final String NULL_VALUE = "!null value!";
    private final String VALUE_ENCRYPTION_FAIL = "!VALUE ENCRYPTION FAIL!";
    private final String NON_STRING_VALUE = "Non-string value:";
    private final String KEY_ENCRYPTION_FAIL = "!KEY ENCRYPTION FAIL!";

    /**
     * Looks up the stored cipher text for a plain key by encoding the key with flag true and using
     * the result as the preference name. Lookups therefore rely on a given key encoding the same
     * way each time it is written and read. A null key or a null encoding yields null, the same as
     * a missing entry.
     */
    private String getEncodedValue(Context ctx, SharedPreferences prefs, String key) {
        if (key == null) {
            return null;
        }
        String encodedKey = EncryptUtils.encodeBuffer(ctx, key, true);
        if (encodedKey == null) {
            return null;
        }
        return prefs.getString(encodedKey, null);
    }

    /**
     * Reads one entry from the named file and decodes the value with flag false. A missing entry,
     * a null preferences object and any exception during lookup or decoding all give null, with
     * the exception logged.
     */
    private String getStringPrefInternal(Context ctx, String prefName, String key) {
        String value = null;
        SharedPreferences prefs = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (prefs == null) {
            return null;
        }
        String encodedValue = null;
        try {
            encodedValue = getEncodedValue(ctx, prefs, key);
            if (encodedValue != null) {
                value = EncryptUtils.decodeBuffer(ctx, encodedValue, false);
            }
        } catch(Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        return value;
    }

    /**
     * Public path to the decoded read; the typed getters call it with PARAMS.
     */
    public String getParamValue(Context ctx, String prefName, String key) {
        return getStringPrefInternal(ctx, prefName, key);
    }

    /**
     * Writes one entry straight to the file without notifying listeners. Returns true when nothing
     * was written (no prefs, null key, or a key that fails to encode) and false after a commit.
     * Null, EMPTY_STRING and exactly one space remove the entry instead of storing it. Exceptions
     * are logged and rethrown to updateParam.
     */
    private boolean putStringPref(Context ctx, String prefName, String key, String value) throws Exception {
        boolean result = true;
        SharedPreferences prefs = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (prefs == null || key == null) {
            return result;
        }
        try {
            result = false;
            SharedPreferences.Editor prefsEditor = prefs.edit();
            String encodedKey = EncryptUtils.encodeBuffer(ctx, key, true);
            if (encodedKey == null) {
                result = true;
            } else {
                if (value == null) {
                    prefsEditor.remove(encodedKey);
                } else {
                    if (value.equals(commonStrings.EMPTY_STRING)) {
                        prefsEditor.remove(encodedKey);
                    } else {
                        if (value.equals(" ")) {
                            prefsEditor.remove(encodedKey);
                        } else {
                            String encodedValue = EncryptUtils.encodeBuffer(ctx, value, false);
                            prefsEditor.putString(encodedKey, encodedValue);
                        }
                    }
                }
                // commit blocks until the change is persisted, so the write is complete before
                // update notifies listeners.
                prefsEditor.commit();
            }
        } catch(Exception e) {
            FDL.e(TAG, "Exception", e);
            throw e;
        }
        return result;
    }

    /**
     * Maps putStringPref onto the codes that update expects. It returns 1 whenever nothing threw,
     * which includes the cases where putStringPref returned true without writing, and -1 on any
     * exception.
     */
    public long updateParam(Context ctx, String prefName, String key, String value) {
        try {
            putStringPref(ctx, prefName, key, value);
            return 1;
        } catch(Exception e) {
            return -1;
        }
    }

    /**
     * Removes the encoded key from the named file. Returns 1 after commit and -1 when the key
     * fails to encode or anything throws. Removing a key that is not present still commits and
     * returns 1.
     */
    public long deleteParam(Context ctx, String prefName, String key) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            String encodedKey = EncryptUtils.encodeBuffer(ctx, key, true);
            if (encodedKey == null) {
                return -1;
            } else {
                prefsEditor.remove(encodedKey);
                prefsEditor.commit();
                return 1;
            }
        } catch(Exception e) {
            FDL.e(TAG, "Exception", e);
            return -1;
        }
    }

    /**
     * Entry point for tag values. A null value deletes the name through the public putStringPref,
     * which notifies listeners, and skips the schema dispatch. Any other value goes to
     * verifyTagValueWithNames. The result is false when the value was handled and true when it was
     * not stored or an error occurred.
     */
    public boolean verifyTagValue(Context ctx, String name, String value) {

        FDL.d(TAG, VERIFY_TAG_VALUE + name + TYPE + schema.getTypeForName(name) + VALUE + value);

        if (value == null) {
            return putStringPref(ctx, name, null);
        }

        return verifyTagValueWithNames(ctx, name, value);
    }

    /**
     * Dispatches on the schema type of the name. Boolean names go to putBoolPref, and integer and
     * long names go to putIntPref or putLongPref with the min and max of the type's SimpleType;
     * everything else goes to putStringPref. For example, an integer type with min 0 and max 10
     * and value "12" is parsed, found above max and left unwritten, returning true.
     */
    public boolean verifyTagValueWithNames(Context ctx, String name, String value) {

        SimpleTypes types = SimpleTypes.getInstance();

        StringBuilder details = new StringBuilder();
        details.append(VERITY_TAG_VALUE_WITH_NAMES);
        details.append(name);
        details.append(TYPE);
        details.append(schema.getTypeForName(name));
        details.append(VALUE);
        details.append(value);
        FDL.d(TAG, details.toString());

        boolean res;

        if (schema.isBoolean(name)) {
            res = putBoolPref(ctx, name, value);
        } else {
            if (schema.isInteger(name)) {
                SimpleType st = types.getSimpleType(schema.getTypeForName(name));
                // The SimpleType bounds are cast to Integer here and to Long below, so the type
                // registered for the name must hold bounds of that class or the cast throws
                // ClassCastException.
                Integer min = (Integer)st.getMin();
                Integer max = (Integer)st.getMax();

                res = putIntPref(ctx, name, value, min, max);
            } else {
                if (schema.isLong(name)) {
                    SimpleType st = types.getSimpleType(schema.getTypeForName(name));
                    Long min = (Long)st.getMin();
                    Long max = (Long)st.getMax();

                    res = putLongPref(ctx, name, value, min, max);
                } else {
                    details.delete(0, details.length());
                    res = putStringPref(ctx, name, value);
                }
            }
        }

        return res;
    }

    /**
     * Stores the boolean as booleanUtil's TRUE_STRING or FALSE_STRING, both of which getBoolPref
     * recognizes when reading it back.
     */
    public boolean putBoolPref(Context ctx, String name, boolean value) {
        if (value) {
            return putBoolPref(ctx, name, booleanUtil.TRUE_STRING);
        }
        return putBoolPref(ctx, name, booleanUtil.FALSE_STRING);
    }

    /**
     * Null, EMPTY_STRING or exactly one space delete the name; any other text, including two
     * spaces, is passed to update unchanged. Returns true for a null name or when the path throws,
     * and false otherwise, including after a delete.
     */
    public boolean putBoolPref(Context ctx, String name, String value) {
        boolean result = true;

        if (name != null) {
            try {
                if (value == null) {
                    delete(ctx, name);
                } else {
                    if (value.equals(commonStrings.EMPTY_STRING)) {
                        delete(ctx, name);
                    } else {
                        if (value.equals(" ")) {
                            delete(ctx, name);
                        } else {
                            if (value.isEmpty()) {
                                delete(ctx, name);
                            } else {
                                if (booleanUtil.toBoolean(value)) {
                                }
                                update(ctx, name, value);
                            }
                        }
                    }
                }
                result = false;
            } catch(Exception e) {
                FDL.e(TAG, "Exception", e);
                result = true;
            }
        }

        return result;
    }

    /**
     * Generic setter for names with no typed handling. Null, EMPTY_STRING or exactly one space
     * delete the name, and anything else is stored as is; both paths notify listeners through
     * delete or update. Returns false once handled, or true for a null name or when something in
     * the path throws, such as a listener callback.
     */
    public boolean putStringPref(Context ctx, String name, String value) {
        boolean result = true;

        if (name != null) {
            try {
                if (value == null) {
                    delete(ctx, name);
                } else {
                    if (value.equals(commonStrings.EMPTY_STRING)) {
                        delete(ctx, name);
                    } else {
                        if (value.equals(" ")) {
                            delete(ctx, name);
                        } else {
                            update(ctx, name, value);
                        }
                    }
                }
                result = false;
            } catch(Exception e) {
                FDL.e(TAG, "Exception", e);
                result = true;
            }
        }

        return result;
    }

    /**
     * Delegates to the string form with the full int range as bounds, so every int is accepted.
     */
    public boolean putIntPref(Context ctx, String name, int value) {
        return putIntPref(ctx, name, String.valueOf(value), Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Renders the int as text and delegates with the given bounds.
     */
    public boolean putIntPref(Context ctx, String name, int value, int min, int max) {
        return putIntPref(ctx, name, String.valueOf(value), min, max);
    }

    /**
     * Parses, range-checks and stores an integer. Blank text deletes the name, and a value outside
     * [min, max] returns true without writing or notifying. Unparsable text such as "abc" throws
     * NumberFormatException, which is logged and returns true. The parsed value is stored
     * re-rendered by String.valueOf, so "+07" is stored as "7".
     */
    public boolean putIntPref(Context ctx, String name, String value, int min, int max) {
        boolean result = true;

        if (name != null) {
            try {
                if (value == null) {
                    delete(ctx, name);
                } else {
                    if (value.equals(commonStrings.EMPTY_STRING)) {
                        delete(ctx, name);
                    } else {
                        if (value.equals(" ")) {
                            delete(ctx, name);
                        } else {
                            if (value.isEmpty()) {
                                delete(ctx, name);
                            } else {
                                int val = Integer.parseInt(value);

                                // Both bounds are inclusive: with min 0 and max 10, the values 0
                                // and 10 are stored, while -1 and 11 return true unwritten.
                                if (val < min) {
                                    return result;
                                }
                                if (val > max) {
                                    return result;
                                }
                                update(ctx, name, String.valueOf(val));
                            }
                        }
                    }
                }

                result = false;
            } catch(Exception e) {
                FDL.e(TAG, "Exception", e);
                result = true;
            }
        }

        return result;
    }

    /**
     * Reads the decoded string from PARAMS; a missing entry or a failed read gives null.
     */
    public String getStringPref(Context ctx, String name) {
        return getStringPref(ctx, name, null);
    }

    /**
     * Returns defaultValue when the name is absent or the read fails.
     */
    public String getStringPref(Context ctx, String name, String defaultValue) {
        String value = getParamValue(ctx, PARAMS, name);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    public boolean getBoolPref(Context ctx, String name) {
        return getBoolPref(ctx, name, false);
    }

    /**
     * Accepts "1", TRUE_STRING or "yes" as true and "0", FALSE_STRING or "no" as false, matching
     * exactly and case-sensitively. Any other stored text, such as "Yes", and a missing entry both
     * give defaultValue.
     */
    public boolean getBoolPref(Context ctx, String name, boolean defaultValue) {
        boolean val;

        String v = getParamValue(ctx, PARAMS, name);

        if (v != null) {
            if (v.equals("1")
                    || v.equals(booleanUtil.TRUE_STRING)
                    || v.equals("yes")) {
                return true;
            } else {
                if (v.equals("0")
                        || v.equals(booleanUtil.FALSE_STRING)
                        || v.equals("no")) {
                    return false;
                }
            }
            val = defaultValue;
        } else {
            val = defaultValue;
        }

        return val;
    }

    /**
     * A missing entry reads as Integer.MIN_VALUE.
     */
    public int getIntPref(Context ctx, String name) {
        return getIntPref(ctx, name, Integer.MIN_VALUE);
    }

    /**
     * A missing entry gives defaultValue. Stored text that Integer.parseInt rejects throws
     * NumberFormatException out to the caller, because nothing here catches it.
     */
    public int getIntPref(Context ctx, String name, int defaultValue) {
        int value;
        String v = getParamValue(ctx, PARAMS, name);
        if (v == null) {
            value = defaultValue;
        } else {
            value = Integer.parseInt(v);
        }
        return value;
    }

    /**
     * A missing entry reads as Long.MIN_VALUE.
     */
    public long getLongPref(Context ctx, String name) {
        return getLongPref(ctx, name, java.lang.Long.MIN_VALUE);
    }

    /**
     * A missing entry gives defaultValue; stored text that Long.parseLong rejects throws
     * NumberFormatException to the caller.
     */
    public long getLongPref(Context ctx, String name, long defaultValue) {
        long value;
        String v = getParamValue(ctx, PARAMS, name);
        if (v == null) {
            value = defaultValue;
        } else {
            value = Long.parseLong(v);
        }
        return value;
    }

    /**
     * Delegates with the full long range as bounds, so every long is accepted.
     */
    public boolean putLongPref(Context ctx, String name, long value) {
        return putLongPref(ctx, name, String.valueOf(value), Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public boolean putLongPref(Context ctx, String name, long value, long min, long max) {
        return putLongPref(ctx, name, String.valueOf(value), min, max);
    }

    /**
     * Long counterpart of putIntPref, with the same rules for blank text, inclusive bounds and
     * parse failures. An out-of-range value returns true without writing or notifying.
     */
    public boolean putLongPref(Context ctx, String name, String value, long min, long max) {
        boolean result = true;

        if (name != null) {
            try {
                if (value == null) {
                    delete(ctx, name);
                } else {
                    if (value.equals(commonStrings.EMPTY_STRING)) {
                        delete(ctx, name);
                    } else {
                        if (value.equals(" ")) {
                            delete(ctx, name);
                        } else {
                            if (value.isEmpty()) {
                                delete(ctx, name);
                            } else {
                                long val = Long.parseLong(value);

                                if (val < min) {
                                    return result;
                                }
                                if (val > max) {
                                    return result;
                                }
                                update(ctx, name, String.valueOf(val));
                            }
                        }
                    }
                }

                result = false;
            } catch(Exception e) {
                FDL.e(TAG, "Exception", e);
                result = true;
            }
        }
        return result;
    }

    /**
     * Reads a multi-value entry written by setParamValues, decoding each member in the iteration
     * order of the returned set, which Set does not define. A missing entry logs a warning. An
     * exception is logged and ends the loop. Either way the list gathered so far is returned,
     * which is empty when the key is absent.
     */
    public List<String> getParamValues(Context ctx, String key) {
        List<String> values = new ArrayList<String>();

        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PARAMS, Context.MODE_PRIVATE);

            String encodedKey = EncryptUtils.encodeBuffer(ctx, key, true);
            if (encodedKey != null) {
                Set<String> encodedValueSet = prefs.getStringSet(encodedKey, null);
                if (encodedValueSet != null) {
                    String[] encodedValueArray = encodedValueSet.toArray(new String[encodedValueSet.size()]);
                    for (String encodedValue : encodedValueArray) {
                        String value = EncryptUtils.decodeBuffer(ctx, encodedValue, false);
                        values.add(value);
                    }
                } else {
                    FDL.w(TAG, PREFERENCE_UNAVAILABLE + key);
                }
            }
        } catch(Exception e) {
            FDL.e(TAG, "Exception", e);
        }

        return values;
    }

    /**
     * Replaces the whole set stored under key in PARAMS with the encoded members, without
     * notifying listeners. Members that encode to the same text collapse into one, and an empty
     * input stores an empty set. Returns true for null prefs, a null key or a key that fails to
     * encode, and false after commit; exceptions are logged and rethrown.
     */
    public boolean setParamValues(Context ctx, String key, Set<String> values) {
        boolean result = true;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PARAMS, Context.MODE_PRIVATE);

        if (sharedPreferences == null || key == null) {
            return result;
        }
        try {
            result = false;
            String encodedKey = EncryptUtils.encodeBuffer(ctx, key, true);
            if (encodedKey != null) {
                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

                StringBuilder details = new StringBuilder();
                Set<String> set = new HashSet<String>();
                final int length = values.size();
                final String[] strings = (String[])values.toArray(new String[length]);
                for (int index = 0; index < length; index++) {
                    String encodedItem = EncryptUtils.encodeBuffer(ctx, strings[index], false);

                    details.append(strings[index]);
                    details.append(commonSeps.COMMA_SEP);

                    set.add(encodedItem);
                }
                String joined = details.toString();
                details.delete(0, details.length());
                // The log line lists the plain values with COMMA_SEP after each one, including the
                // last.
                FDL.d(TAG, details.append(SET_PARAM_VALUES).append(UPDATE_KEY).append(key).append(_VALUE_).append(joined).toString());
                prefsEditor.putStringSet(encodedKey, set);
                prefsEditor.commit();
            } else {
                result = true;
            }
        } catch(Exception e) {
            FDL.e(TAG, "Exception", e);
            throw e;
        }
        return result;
    }

    /**
     * List form of setParamValues. Because the values go into a HashSet, list order is lost and
     * equal encodings collapse, so [a, a] is stored as a single member.
     */
    public boolean setParamValues(Context ctx, String key, List<String> valueList) {
        boolean result = true;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PARAMS, Context.MODE_PRIVATE);

        if (sharedPreferences == null || key == null) {
            return result;
        }
        try {
            result = false;
            String encodedKey = EncryptUtils.encodeBuffer(ctx, key, true);
            if (encodedKey != null) {
                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

                StringBuilder details = new StringBuilder();
                Set<String> set = new HashSet<String>();
                final int length = valueList.size();
                final String[] strings = (String[])valueList.toArray(new String[length]);
                for (int index = 0; index < length; index++) {
                    String encodedItem = EncryptUtils.encodeBuffer(ctx, strings[index], false);

                    details.append(strings[index]);
                    details.append(commonSeps.COMMA_SEP);

                    set.add(encodedItem);
                }
                String joined = details.toString();
                details.delete(0, details.length());
                FDL.d(TAG, details.append(SET_PARAM_VALUES).append(UPDATE_KEY).append(key).append(_VALUE_).append(joined).toString());
                prefsEditor.putStringSet(encodedKey, set);
                prefsEditor.commit();
            } else {
                result = true;
            }
        } catch(Exception e) {
            FDL.e(TAG, "Exception", e);
            throw e;
        }
        return result;
    }

    /**
     * Order-keeping variant. Each member is stored as its position, then SEMICOLON_SEP, then its
     * encoded value. This keeps equal values at different positions distinct and lets
     * getParamValuesKeepOrder rebuild the order. Positions follow the Set's iteration order:
     * members iterated as x then y are stored with prefixes 0 and 1.
     */
    public boolean setParamValuesKeepOrder(Context ctx, String key, Set<String> values) {
        boolean result = true;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PARAMS, Context.MODE_PRIVATE);

        if (sharedPreferences == null || key == null) {
            return result;
        }
        try {
            result = false;
            String encodedKey = EncryptUtils.encodeBuffer(ctx, key, true);
            if (encodedKey != null) {
                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

                StringBuilder valueBuilder = new StringBuilder();
                StringBuilder itemBuilder = new StringBuilder();
                Set<String> set = new HashSet<String>();
                final int length = values.size();
                final String[] strings = (String[])values.toArray(new String[length]);
                for (int index = 0; index < length; index++) {
                    String encodedItem = EncryptUtils.encodeBuffer(ctx, strings[index], false);

                    valueBuilder.append(strings[index]);
                    valueBuilder.append(commonSeps.COMMA_SEP);

                    // itemBuilder is reused for each member, so it is cleared before the next
                    // prefix is built.
                    itemBuilder.delete(0, itemBuilder.length());
                    itemBuilder.append(index);
                    itemBuilder.append(commonSeps.SEMICOLON_SEP);
                    itemBuilder.append(encodedItem);
                    set.add(itemBuilder.toString());
                }
                String joined = valueBuilder.toString();
                valueBuilder.delete(0, valueBuilder.length());
                FDL.d(TAG, valueBuilder.append(SET_PARAM_VALUES).append(UPDATE_KEY).append(key).append(_VALUE_).append(joined).toString());
                prefsEditor.putStringSet(encodedKey, set);
                prefsEditor.commit();
            } else {
                result = true;
            }
        } catch(Exception e) {
            FDL.e(TAG, "Exception", e);
            throw e;
        }
        return result;
    }

    /**
     * List form of setParamValuesKeepOrder, where positions are list indices. For example, [a, a,
     * b] is stored as three distinct items at 0, 1 and 2 and is read back in that order.
     */
    public boolean setParamValuesKeepOrder(Context ctx, String key, List<String> valueList) {
        boolean result = true;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PARAMS, Context.MODE_PRIVATE);

        if (sharedPreferences == null || key == null) {
            return result;
        }
        try {
            result = false;
            String encodedKey = EncryptUtils.encodeBuffer(ctx, key, true);
            if (encodedKey != null) {
                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

                StringBuilder valueBuilder = new StringBuilder();
                StringBuilder itemBuilder = new StringBuilder();
                Set<String> set = new HashSet<String>();
                final int length = valueList.size();
                final String[] strings = (String[])valueList.toArray(new String[length]);
                for (int index = 0; index < length; index++) {
                    String encodedItem = EncryptUtils.encodeBuffer(ctx, strings[index], false);

                    valueBuilder.append(strings[index]);
                    valueBuilder.append(commonSeps.COMMA_SEP);

                    itemBuilder.delete(0, itemBuilder.length());
                    itemBuilder.append(index);
                    itemBuilder.append(commonSeps.SEMICOLON_SEP);
                    itemBuilder.append(encodedItem);
                    set.add(itemBuilder.toString());
                }
                String joined = valueBuilder.toString();
                valueBuilder.delete(0, valueBuilder.length());
                FDL.d(TAG, valueBuilder.append(SET_PARAM_VALUES).append(UPDATE_KEY).append(key).append(_VALUE_).append(joined).toString());
                prefsEditor.putStringSet(encodedKey, set);
                prefsEditor.commit();
            } else {
                result = true;
            }
        } catch(Exception e) {
            FDL.e(TAG, "Exception", e);
            throw e;
        }
        return result;
    }

    /**
     * Rebuilds the list written by setParamValuesKeepOrder, splitting each item at the first
     * separator into its index text and encoded value. An index outside 0 to size-1 or a
     * non-numeric prefix throws; the exception is logged and the partly filled list is returned.
     */
    public List<String> getParamValuesKeepOrder(Context ctx, String key) {
        List<String> values = new ArrayList<String>();

        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PARAMS, Context.MODE_PRIVATE);

            String encodedKey = EncryptUtils.encodeBuffer(ctx, key, true);
            if (encodedKey != null) {
                Set<String> encodedValueSet = prefs.getStringSet(encodedKey, null);
                if (encodedValueSet != null) {
                    String[] encodedValueArray = encodedValueSet.toArray(new String[encodedValueSet.size()]);
                    final int length = encodedValueArray.length;
                    // Filling the list with one null per item first is required, because
                    // ArrayList.set fails for an index that does not exist yet; it lets each value
                    // land at its stored index whatever order the set yields.
                    for (int index = 0; index < length; index++) {
                        values.add(null);
                    }
                    for (int index = 0; index < length; index++) {
                        String encodedValue = encodedValueArray[index];
                        int position = encodedValue.indexOf(commonSeps.SEMICOLON_SEP);
                        String str = encodedValue.substring(0, position);
                        // The encoded value starts one character after the separator's position.
                        int shiftedPosition = position + 1;
                        String value = encodedValue.substring(shiftedPosition);
                        String decodedValue = EncryptUtils.decodeBuffer(ctx, value, false);
                        int pos = Integer.parseInt(str);
                        values.set(pos, decodedValue);
                    }
                } else {
                    FDL.w(TAG, PREFERENCE_UNAVAILABLE + key);
                }
            }
        } catch(Exception e) {
            FDL.e(TAG, "Exception", e);
        }

        return values;
    }

    /**
     * Dumps every PARAMS entry as a JSON object holding the decoded name and value, substituting
     * the placeholder constants for parts that cannot be decoded. String values are decoded singly
     * and set values go through the loop below. Any other type is reported as NON_STRING_VALUE
     * followed by its toString. Any exception, including one from JSONObject.put, ends the dump,
     * and the objects gathered so far are returned.
     */
    public JSONArray collectParams(Context context) {
        JSONArray results = new JSONArray();
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PARAMS, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                Map<String,?> keys = sharedPreferences.getAll();
                for (Map.Entry<String,?> entry : keys.entrySet()) {
                    String key = entry.getKey();
                    if (key == null) {
                        key = WRONG_KEY;
                    } else {
                        // Keys are decoded with flag true, matching how every writer in this class
                        // encodes them.
                        String k = EncryptUtils.decodeBuffer(context, key, true);
                        if (k != null) {
                            key = k;
                        } else {
                            key = KEY_ENCRYPTION_FAIL;
                        }
                    }
                    Object _value = entry.getValue();
                    String value;
                    if (_value == null) {
                        value = NULL_VALUE;
                    } else {
                        if (String.class.isInstance(_value)) {
                            String v = _value.toString();
                            // Values are decoded with flag false, matching the writers.
                            String s = EncryptUtils.decodeBuffer(context, v, false);
                            if (s != null) {
                                value = s;
                            } else {
                                value = VALUE_ENCRYPTION_FAIL;
                            }
                        } else {
                            if (Set.class.isInstance(_value)) {
                                Set<String> valueSet = (Set<String>)_value;
                                final int length = valueSet.size();
                                final String[] encodedValueArray = (String[])valueSet.toArray(new String[length]);
                                // only the last decoded item is reported; an empty set is reported as the set itself
                                Object decodedValue = _value;
                                for (int index = 0; index < length; index++) {
                                    String encodedValue = encodedValueArray[index];
                                    decodedValue = EncryptUtils.decodeBuffer(context, encodedValue, false);
                                }
                                if (decodedValue == null) {
                                    if (length == 0) {
                                        value = commonStrings.EMPTY_STRING;
                                    } else {
                                        value = VALUE_ENCRYPTION_FAIL;
                                    }
                                } else {
                                    value = decodedValue.toString();
                                }
                            } else {
                                value = NON_STRING_VALUE + _value.toString();
                            }
                        }
                    }
                    JSONObject object = new JSONObject();
                    object.put("name", key);
                    object.put("value", value.toString());
                    results.put(object);
                }
            }
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        return results;
    }

    /**
     * Registers the two built-in listeners: both are built with the context, and the first also
     * with deviceId. From then on, every onChange and onError reaches both.
     */
    public void init(Context context, String deviceId) {
        registerOnParamChangeListener(new DeviceInfoOnMeterSdkParamChangeListener(context, deviceId));
        registerOnParamChangeListener(new BusinessUnitMeterSdkParamChangeListener(context));
    }

    /**
     * Scans the whole list for a listener whose getName() is the same reference (compared with ==)
     * as the new listener's name. The last match found is logged and removed. The new listener is
     * then appended, so a replacement moves to the end of the notification order.
     */
    public void      registerOnParamChangeListener(OnMeterSdkParamChangeListener onParamChangeListener) {
        OnMeterSdkParamChangeListener duplicate = null;
        int length = onParamChangeListenerList.size();
        for (int index = 0; index < length; index++) {
            OnMeterSdkParamChangeListener _onParamChangeListener = onParamChangeListenerList.get(index);
            if (_onParamChangeListener.getName() == onParamChangeListener.getName()) {
                duplicate = _onParamChangeListener;
            }
        }
        if (duplicate != null) {
            FDL.d(TAG, LISTENER_ALREADY_REGISTERED + duplicate.getName());
            onParamChangeListenerList.remove(duplicate);
        }
        onParamChangeListenerList.add(onParamChangeListener);
    }

    /**
     * Writes through updateParam, then notifies. Any non-negative code fires onChange(key),
     * including the case where putStringPref wrote nothing; -1 fires onError with "-1".
     */
    public void update(Context context, String key, String value) {
        FDL.d(TAG, UPDATE_KEY + key + _VALUE_ + value);
        long error = updateParam(context, PARAMS, key, value);
        if (error >= 0) {
            onChange(key);
        } else {
            if (error == -1) {
                onError(String.valueOf(error));
            }
        }
    }

    /**
     * Deletes through deleteParam. A code of 1 fires onChange(key), and -1 (a key that fails to
     * encode, or an exception) fires onError with "-1". Because deleteParam returns 1 for an
     * absent key too, listeners are told of a change even when nothing was stored.
     */
    public void delete(Context context, String key) {
        FDL.d(TAG, DELETE_KEY + key);
        long error = deleteParam(context, PARAMS, key);
        if (error > 0) {
            onChange(key);
        } else {
            if (error == -1) {
                onError(String.valueOf(error));
            }
        }
    }

    /**
     * Logs a fresh Exception so that the log carries the caller's stack trace, then passes the
     * code to every listener in registration order.
     */
    public void onError(String error) {
        FDL.e(TAG, ONERROR, new Exception());
        int length = onParamChangeListenerList.size();
        for (int index = 0; index < length; index++) {
            onParamChangeListenerList.get(index).onError(error);
        }
    }

    /**
     * Passes the plain, unencoded name to each listener in registration order. A listener that
     * throws stops the remaining ones, and the exception leaves onChange.
     */
    public void onChange(String name) {
        int length = onParamChangeListenerList.size();
        for (int index = 0; index < length; index++) {
            onParamChangeListenerList.get(index).onChanged(name);
        }
    }

    /**
     * Removes every entry from the PARAMS file, including multi-value entries, without calling
     * onChange or onError.
     */
    public void clear(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PARAMS, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.clear();
        preferencesEditor.commit();
    }
}
