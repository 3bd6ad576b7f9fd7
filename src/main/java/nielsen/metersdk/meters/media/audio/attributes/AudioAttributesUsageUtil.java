/*
 * Gives a readable name for an AudioAttributes usage value. It keeps sixteen platform usage
 * constants beside sixteen names and passes both to the shared ArrayUtil with the value to look
 * up. The shared instance is the one obtained through getInstance, though the public constructor
 * lets callers build more.
 */
package nielsen.metersdk.meters.media.audio.attributes;

import android.media.AudioAttributes;

import nielsen.metersdk.utilities.ArrayUtil;

public class AudioAttributesUsageUtil
{
    private static final AudioAttributesUsageUtil instance = new AudioAttributesUsageUtil();

    private final ArrayUtil arrayUtil = ArrayUtil.getInstance();

    /**
     * Entry i here pairs with entry i of USAGE_STRING_ARRAY, so adding or reordering a usage means
     * editing both arrays at the same position, or names would attach to the wrong constant.
     */
    private final int[] USAGE_ARRAY = new int[]
    {
        AudioAttributes.USAGE_ALARM,
        AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY,
        AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE,
        AudioAttributes.USAGE_ASSISTANCE_SONIFICATION,
        AudioAttributes.USAGE_ASSISTANT,
        AudioAttributes.USAGE_GAME,
        AudioAttributes.USAGE_MEDIA,
        AudioAttributes.USAGE_NOTIFICATION,
        AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED,
        AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT,
        AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST,
        AudioAttributes.USAGE_NOTIFICATION_EVENT,
        AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
        AudioAttributes.USAGE_VOICE_COMMUNICATION,
        AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING,
        AudioAttributes.USAGE_UNKNOWN
    };

    private final String[] USAGE_STRING_ARRAY = new String[]
    {
        "USAGE_ALARM",
        "USAGE_ASSISTANCE_ACCESSIBILITY",
        "USAGE_ASSISTANCE_NAVIGATION_GUIDANCE",
        "USAGE_ASSISTANCE_SONIFICATION",
        "USAGE_ASSISTANT",
        "USAGE_GAME",
        "USAGE_MEDIA",
        "USAGE_NOTIFICATION",
        "USAGE_NOTIFICATION_COMMUNICATION_DELAYED",
        "USAGE_NOTIFICATION_COMMUNICATION_INSTANT",
        "USAGE_NOTIFICATION_COMMUNICATION_REQUEST",
        "USAGE_NOTIFICATION_EVENT",
        "USAGE_NOTIFICATION_RINGTONE",
        "USAGE_VOICE_COMMUNICATION",
        "USAGE_VOICE_COMMUNICATION_SIGNALLING",
        "USAGE_UNKNOWN"
    };

    public static AudioAttributesUsageUtil getInstance()
    {
        return AudioAttributesUsageUtil.instance;
    }

    public AudioAttributesUsageUtil() {
    }

    public String toString(int usage)
    {
        // Only this method reads the two arrays, and the lookup itself, including what comes back
        // for a value not in the list, is left to ArrayUtil.toString.
        return this.arrayUtil.toString(this.USAGE_ARRAY, this.USAGE_STRING_ARRAY, usage);
    }

}
