/*
 * Holds one snapshot of battery level and of total, used and available figures for memory,
 * external memory and sdcard storage, plus a mount path and a device time. Callers fill it through
 * setters and read it back through getters, or as one log line from toString. No value is computed
 * or checked here, so used plus available need not equal total.
 */
package nielsen.metersdk.models;

public class EnvStats {
    private static final String TAG = "NMS:EnvStats";

    /**
     * path is printed in toString under the mount_point label.
     */
    private String path;

    /**
     * The sizes and deviceTime are longs, so they can hold values past the int limit of
     * 2147483647.
     */
    private int batteryStrength;
    private long memoryTotal;
    private long memoryUsed;
    private long memoryAvailable;
    private long externalMemoryTotal;
    private long externalMemoryUsed;
    private long externalMemoryAvailable;
    private long sdcardMemoryUsed;
    private long sdcardMemoryAvailable;
    private long sdcardMemoryTotal;
    private long deviceTime;

    /**
     * Separators used by toString: COMMA goes between entries, and START and END enclose them
     * after the tag.
     */
    private static final String COMMA = ", ",
            START = "{",
            END = "}";

    /**
     * Leaves every number at 0 and path null until the setters run.
     */
    public EnvStats() {

    }

    /**
     * Concatenates the tag, then each label immediately followed by its value with no separator. A
     * battery of 80 and a memory total of 4096 start the text as NMS:EnvStats{battery_strength80,
     * memory_total4096, and a null path prints as mount_pointnull.
     */
    @Override
    public String toString() {
        return TAG +
                START +
                "battery_strength" + batteryStrength +
                COMMA +
                "memory_total" + memoryTotal +
                COMMA +
                "memory_used" + memoryUsed +
                COMMA +
                "memory_available" + memoryAvailable +
                COMMA +
                "external_memory_total" + externalMemoryTotal +
                COMMA +
                "external_memory_used" + externalMemoryUsed +
                COMMA +
                "external_memory_available" + externalMemoryAvailable +
                COMMA +
                "sdcard_memory_used" + sdcardMemoryUsed +
                COMMA +
                "sdcard_memory_available" + sdcardMemoryAvailable +
                COMMA +
                "sdcard_memory_total" + sdcardMemoryTotal +
                COMMA +
                "mount_point" + path +
                COMMA +
                "device_time" + deviceTime +
                END;
    }

    /**
     * The getters and setters pass values in and out unchanged, with no range or sign check, e.g.
     * setMemoryUsed(-1) is stored and printed as -1.
     */
    public int getBatteryStrength() {
        return batteryStrength;
    }

    public void setBatteryStrength(int batteryStrength) {
        this.batteryStrength = batteryStrength;
    }

    public long getMemoryTotal() {
        return memoryTotal;
    }

    public void setMemoryTotal(long memoryTotal) {
        this.memoryTotal = memoryTotal;
    }

    public long getMemoryUsed() {
        return memoryUsed;
    }

    public void setMemoryUsed(long memoryUsed) {
        this.memoryUsed = memoryUsed;
    }

    public long getMemoryAvailable() {
        return memoryAvailable;
    }

    public void setMemoryAvailable(long memoryAvailable) {
        this.memoryAvailable = memoryAvailable;
    }

    public long getExternalMemoryTotal() {
        return externalMemoryTotal;
    }

    public void setExternalMemoryTotal(long externalMemoryTotal) {
        this.externalMemoryTotal = externalMemoryTotal;
    }

    public long getExternalMemoryUsed() {
        return externalMemoryUsed;
    }

    public void setExternalMemoryUsed(long externalMemoryUsed) {
        this.externalMemoryUsed = externalMemoryUsed;
    }

    public long getExternalMemoryAvailable() {
        return externalMemoryAvailable;
    }

    public void setExternalMemoryAvailable(long externalMemoryAvailable) {
        this.externalMemoryAvailable = externalMemoryAvailable;
    }

    public long getSdcardMemoryUsed() {
        return sdcardMemoryUsed;
    }

    public void setSdcardMemoryUsed(long sdcardMemoryUsed) {
        this.sdcardMemoryUsed = sdcardMemoryUsed;
    }

    public long getSdcardMemoryAvailable() {
        return sdcardMemoryAvailable;
    }

    public void setSdcardMemoryAvailable(long sdcardMemoryAvailable) {
        this.sdcardMemoryAvailable = sdcardMemoryAvailable;
    }

    public long getSdcardMemoryTotal() {
        return sdcardMemoryTotal;
    }

    public void setSdcardMemoryTotal(long sdcardMemoryTotal) {
        this.sdcardMemoryTotal = sdcardMemoryTotal;
    }

    /**
     * deviceTime is a long set by the caller; its unit is not fixed in this class.
     */
    public long getDeviceTime() {
        return deviceTime;
    }

    public void setDeviceTime(long deviceTime) {
        this.deviceTime = deviceTime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
