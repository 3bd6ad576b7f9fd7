/*
 * Turns the flags bitmask of an AudioAttributes into a JSON array by handing JSONUtil a list of
 * flag constants and their names in parallel arrays.
 */
package nielsen.metersdk.meters.media.audio.attributes;

import android.media.AudioAttributes;

import nielsen.metersdk.utilities.JSONUtil;

import org.json.JSONArray;

public class AudioAttributesFlagsUtil
{
    private static final AudioAttributesFlagsUtil instance = new AudioAttributesFlagsUtil();

    private final JSONUtil jsonUtil = JSONUtil.getInstance();

    /**
     * Same order as FLAG_STRING_ARRAY, so each flag constant pairs with the name at its index.
     */
    private final int[] FLAG_ARRAY = new int[]
    {
        AudioAttributes.FLAG_AUDIBILITY_ENFORCED, AudioAttributes.FLAG_HW_AV_SYNC, AudioAttributes.FLAG_LOW_LATENCY
    };

    private final String[] FLAG_STRING_ARRAY = new String[] { "FLAG_AUDIBILITY_ENFORCED", "FLAG_HW_AV_SYNC", "FLAG_LOW_LATENCY" };

    public static AudioAttributesFlagsUtil getInstance()
    {
        return AudioAttributesFlagsUtil.instance;
    }

    public AudioAttributesFlagsUtil() {

    }

    public JSONArray toJSONArray(int flags)
    {
        return this.jsonUtil.toJSONArrayFromBitwiseData(FLAG_ARRAY, FLAG_STRING_ARRAY, flags);
    }
}
