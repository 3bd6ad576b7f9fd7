/*
 * Plain container for device identity and build attributes that callers populate through setters.
 * Nothing is read from the device at construction, so every field starts null, 0 or false.
 * toString appends a subset of the fields to a caller-supplied StringBuilder for logging. The
 * build number and build time are not stored; they are read live from android.os.Build on each
 * call.
 */
package nielsen.metersdk.models;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.Arrays;

public class DeviceInfo {
    /**
     * The tag ends with an opening brace, so it also serves as the start of the toString output;
     * it is an instance field, not static.
     */
    private final String TAG = "NMS:DeviceInfo{";

    private String deviceName;
    private String apiLevel;
    private String os;
    private String brand;
    private String manufacturer;
    private String panelistId;
    private String model;
    private String mobileId;
    private String networkOperatorName;
    private String osVersion;
    private String timezone;
    private String country;
    private String advertisingId;
    private String serialNumber;
    private String webId;
    private String limitAdTrackingEnabled;
    private String androidId;
    private String meterVersion;
    private String product;
    private String hardwareId;
    private String msid;
    private String itamDeviceId;
    private String itamHouseholdId;
    private String itamIndividualId;
    /**
     * noOfSim and isRooted are primitives, so an unset value reads as 0 or false rather than null.
     */
    private int noOfSim;
    private boolean isRooted;
    /**
     * The setter stores the caller's array reference and the getter returns that same reference,
     * without copying.
     */
    private String[] supportedAbis;

    public DeviceInfo() {
    }

    /**
     * Appends to the given builder and returns its whole contents, so any text already in the
     * builder comes first and the builder keeps the appended text afterwards. panelistId,
     * mobileId, networkOperatorName, advertisingId, serialNumber, webId, limitAdTrackingEnabled
     * and the itam ids are not printed. supportedAbis goes through Arrays.toString, so
     * ["arm64-v8a"] prints as [arm64-v8a] and a null array prints as null. A null sBuffer throws
     * NullPointerException.
     */
    public String toString(StringBuilder sBuffer) {
        sBuffer.append(TAG).append("api_level").append('=').append(apiLevel).append('\'').append(',').append("os_name").append('=').append(os).append('\'').append(',')
                .append("brand_name").append('=').append(brand).append('\'').append(',').append("model").append('=').append(model).append('\'').append(',')
                .append("os_version").append('=').append(osVersion).append('\'').append(',').append("manufacturer").append('=').append(manufacturer).append('\'')
                .append(',').append("device_name").append('=').append(deviceName).append('\'').append(',').append("timezone").append('=').append(timezone).append('\'')
                .append(',').append("country").append('=').append(country).append('\'').append(',').append("sim_supported_count").append('=').append(noOfSim)
                .append(',').append("android_id").append('=').append(androidId).append('\'').append(',').append("meter_version").append('=').append(meterVersion).append('\'')
                .append(',').append("product").append('=').append(product).append('\'').append(',').append("supportedAbis").append('=')
                .append(Arrays.toString(supportedAbis)).append('\'').append(',').append("hardware_id").append('=').append(hardwareId).append('\'').append(',')
                .append("msid").append('=').append(msid).append(',').append("is_rooted").append('=').append(isRooted).append('}');
        return sBuffer.toString();
    }

    public String getPanelistId() {
        return panelistId;
    }

    public void setPanelistId(String panelistId) {
        this.panelistId = panelistId;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    /**
     * TargetApi only tells lint that this member targets API 21; it adds no runtime version check,
     * so the field can be set and read on any level.
     */
    @TargetApi(21)
    public String[] getSupportedAbis() {
        return supportedAbis;
    }

    @TargetApi(21)
    public void setSupportedAbis(String[] supportedAbis) {
        this.supportedAbis = supportedAbis;
    }

    /**
     * advertisingId and limitAdTrackingEnabled are both stored as plain strings, and no link
     * between them is enforced here.
     */
    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getApiLevel() {
        return apiLevel;
    }

    public void setApiLevel(String apiLevel) {
        this.apiLevel = apiLevel;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getMobileId() {
        return mobileId;
    }

    public void setMobileId(String mobileId) {
        this.mobileId = mobileId;
    }

    public String getNetworkOperatorName() {
        return networkOperatorName;
    }

    public void setNetworkOperatorName(String networkOperatorName) {
        this.networkOperatorName = networkOperatorName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getNoOfSim() {
        return noOfSim;
    }

    public void setNoOfSim(int noOfSim) {
        this.noOfSim = noOfSim;
    }

    public String getMeterVersion() {
        return meterVersion;
    }

    public void setMeterVersion(String meterVersion) {
        this.meterVersion = meterVersion;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    /**
     * The subscriber id accessors read and write the msid field, which toString prints under the
     * msid label.
     */
    public String getSubscriberId() {
        return msid;
    }

    public void setSubscriberId(String msid) {
        this.msid = msid;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getWebId() {
        return webId;
    }

    public void setWebId(String webId) {
        this.webId = webId;
    }

    public String getLimitAdTrackingEnabled() {
        return limitAdTrackingEnabled;
    }

    public void setLimitAdTrackingEnabled(String limitAdTrackingEnabled) {
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    /**
     * Reads the platform build display string directly on each call; there is no setter, and
     * toString does not print it.
     */
    public String getBuildNumber() {
        return Build.DISPLAY;
    }

    /**
     * Returns Build.TIME, the build timestamp in milliseconds since the epoch, as a decimal
     * string, e.g. 1500000000000 becomes "1500000000000".
     */
    public String getBuildTime() {
        return String.valueOf(Build.TIME);
    }

    /**
     * The three itam ids are independent strings set by callers; none is validated or printed.
     */
    public String getItamDeviceId() {
        return itamDeviceId;
    }

    public void setItamDeviceId(String itamDeviceId) {
        this.itamDeviceId = itamDeviceId;
    }

    public String getItamHouseholdId() {
        return itamHouseholdId;
    }

    public void setItamHouseholdId(String itamHouseholdId) {
        this.itamHouseholdId = itamHouseholdId;
    }

    public String getItamIndividualId() {
        return itamIndividualId;
    }

    public void setItamIndividualId(String itamIndividualId) {
        this.itamIndividualId = itamIndividualId;
    }

    public boolean getIsRooted() {
        return isRooted;
    }

    public void setIsRooted(boolean isRooted) {
        this.isRooted = isRooted;
    }
}
