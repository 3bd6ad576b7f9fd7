/*
 * Immutable holder for one stored parameter: a name, value, time and posted int set once in the
 * constructor, with toString giving a single log line.
 */
package nielsen.metersdk.utilities;

/**
 * Wrapper class to store data as parameter
 */
public class MeterSdkParam {
    private static final String TAG = "NMS:MeterSdkParam";
    private static final String NAME = " name: ";
    private static final String VALUE = " value: ";
    private static final String TIME = " time: ";
    private static final String POSTED = " posted: ";

    private final String name;
    private final String value;
    private final long time;
    private final int posted;

    public MeterSdkParam(String name, String value, long time, int posted) {
        this.name = name;
        this.value = value;
        this.time = time;
        this.posted = posted;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getPosted() {
        return posted;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        // For example, name "a", value "b", time 5 and posted 1 give the tag followed by " name: a
        // value: b time: 5 posted: 1".
        return TAG + NAME + name + VALUE + value + TIME + time + POSTED + posted;
    }
}
