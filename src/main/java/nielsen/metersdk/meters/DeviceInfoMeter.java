package nielsen.metersdk.meters;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Arrays;
import java.util.TimeZone;

import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.db.DbConstants;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.models.DeviceInfo;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkConstants;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.TelephonyStatus;
import nielsen.metersdk.utilities.Utility;

/**
 * The device's description: its build, its ids, its SIM and the panel's ids for it.
 */
public class DeviceInfoMeter {
    private static final String TAG = "NMS:DeviceInfoMeter";
    private static final DeviceInfoMeter instance = new DeviceInfoMeter();
    // Where a rooted device keeps the su binary.
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    public static DeviceInfoMeter getInstance() {
        return instance;
    }

    /**
     * Reads the device's description for the meter packageName; with save, also records it in
     * device_details.
     */
    public DeviceInfo retrieveDeviceInfo(Context context, String packageName, boolean save) {
        MeterSdkParams params = MeterSdkParams.getInstance();
        String hardwareId = Utility.getHardwareID(context);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setHardwareId(hardwareId);
        deviceInfo.setAndroidId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        deviceInfo.setManufacturer(Build.MANUFACTURER);
        deviceInfo.setModel(Build.MODEL);
        deviceInfo.setBrand(Build.BRAND);
        deviceInfo.setProduct(Build.PRODUCT);
        deviceInfo.setDeviceName(Build.DEVICE);
        deviceInfo.setOs("Android");
        deviceInfo.setOsVersion(Build.VERSION.RELEASE);
        deviceInfo.setApiLevel(String.valueOf(Build.VERSION.SDK_INT));
        deviceInfo.setSupportedAbis(Build.SUPPORTED_ABIS);
        deviceInfo.setTimezone(TimeZone.getDefault().getID());
        deviceInfo.setCountry(LocaleUtils.getInstance().getDetectedCountry(context));
        deviceInfo.setMeterVersion(params.getStringPref(context, "meter_version"));
        deviceInfo.setPanelistId(params.getStringPref(context, "panelist_id"));
        deviceInfo.setMobileId(params.getStringPref(context, "mobile_id", hardwareId));
        deviceInfo.setItamDeviceId(params.getStringPref(context, MeterSdkConstants.ITAM_DEVICE_ID));
        deviceInfo.setItamHouseholdId(params.getStringPref(context, MeterSdkConstants.ITAM_HOUSE_HOLD_ID));
        deviceInfo.setNetworkOperatorName(TelephonyStatus.getInstance().getNetworkOperatorName(context));
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            deviceInfo.setNoOfSim(telephonyManager.getActiveModemCount());
            try {
                deviceInfo.setSubscriberId(telephonyManager.getSubscriberId());
            } catch (SecurityException e) {
                FDL.d(TAG, "no permission for the subscriber id");
            }
        }
        deviceInfo.setIsRooted(Arrays.stream(SU_PATHS).anyMatch(path -> new File(path).exists()));
        if (save) {
            save(context, packageName, deviceInfo);
        }
        return deviceInfo;
    }

    private void save(Context context, String packageName, DeviceInfo deviceInfo) {
        ContentValues values = new ContentValues();
        values.put(DbConstants.PACKAGE_NAME, packageName);
        values.put(DbConstants.DEVICE_TIME, System.currentTimeMillis());
        values.put("hardware_id", deviceInfo.getHardwareId());
        values.put(DbConstants.SETTINGS_ANDROID_ID, deviceInfo.getAndroidId());
        values.put(DbConstants.MANUFACTURER, deviceInfo.getManufacturer());
        values.put(DbConstants.MODEL, deviceInfo.getModel());
        values.put(DbConstants.OS_VERSION, deviceInfo.getOsVersion());
        values.put(DbConstants.API_LEVEL, deviceInfo.getApiLevel());
        values.put(DbConstants.TIMEZONE, deviceInfo.getTimezone());
        values.put(DbConstants.COUNTRY, deviceInfo.getCountry());
        values.put("meter_version", deviceInfo.getMeterVersion());
        values.put("panelist_id", deviceInfo.getPanelistId());
        values.put("mobile_id", deviceInfo.getMobileId());
        DbAdapter.getDbAdapter(context).insertData(DbConstants.Tables.DEVICE_DETAILS, values);
    }
}
