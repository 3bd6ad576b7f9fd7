/*
 * Base data type whose toJSON and toDB throw RuntimeException unless a subclass overrides them. It
 * also groups unit label strings for byte sizes, packet counts and bit rates as constants.
 */
package nielsen.metersdk.models;

import android.content.Context;

import org.json.JSONObject;

public class DataObject {
    public JSONObject toJSON(){
        throw new RuntimeException();
    }

    public void toDB(Context context){
        throw new RuntimeException();
    }

    public final static class ByteSizeUnits {
        public static final String B = "B";
        public static final String KIB = "KiB";
        public static final String MIB = "MiB";
        public static final String GIB = "GiB";
        public static final String PACKETS = "packets";
    }

    public final static class BitRateUnits {
        public static final String BPS = "bps";
        public static final String KBPS = "Kbps";
        public static final String MBPS = "Mbps";
        public static final String GBPS = "Gbps";
    }
}
