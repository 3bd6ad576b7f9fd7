/*
 * Turns an audio content type from AudioAttributes into a readable name and back. It keeps two
 * parallel arrays, where the name at each index belongs to the constant at the same index.
 * toString hands both arrays and the value to the shared ArrayUtil, while toIndex and
 * fromIndexToString work only on positions in the name array.
 */
package nielsen.metersdk.meters.media.audio.attributes;

import android.media.AudioAttributes;

import nielsen.metersdk.utilities.ArrayUtil;

public class AudioAttributesContentTypeUtil
{
    public final String CONTENT_TYPE_UNKNOWN = "CONTENT_TYPE_UNKNOWN";

    public final String CONTENT_TYPE_SONIFICATION = "CONTENT_TYPE_SONIFICATION";

    private static final AudioAttributesContentTypeUtil instance = new AudioAttributesContentTypeUtil();

    private final ArrayUtil arrayUtil = ArrayUtil.getInstance();

    /**
     * Must stay in step with CONTENT_TYPE_STRING_ARRAY, because toIndex takes its loop bound from
     * this array but reads names from the other.
     */
    private final int[] CONTENT_TYPE_ARRAY = new int[]
    {
        AudioAttributes.CONTENT_TYPE_MOVIE,
        AudioAttributes.CONTENT_TYPE_MUSIC,
        AudioAttributes.CONTENT_TYPE_SONIFICATION,
        AudioAttributes.CONTENT_TYPE_SPEECH,
        AudioAttributes.CONTENT_TYPE_UNKNOWN
    };

    public final String[] CONTENT_TYPE_STRING_ARRAY = new String[]
    {
        "CONTENT_TYPE_MOVIE",
        "CONTENT_TYPE_MUSIC",
        CONTENT_TYPE_SONIFICATION,
        "CONTENT_TYPE_SPEECH",
        CONTENT_TYPE_UNKNOWN
    };

    public static AudioAttributesContentTypeUtil getInstance()
    {
        return AudioAttributesContentTypeUtil.instance;
    }

    public AudioAttributesContentTypeUtil() {

    }

    public String toString(int contentType)
    {
        return this.arrayUtil.toString(this.CONTENT_TYPE_ARRAY, this.CONTENT_TYPE_STRING_ARRAY, contentType);
    }

    public String fromIndexToString(int index)
    {
        // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException, and that includes the -1
        // that toIndex returns.
        return CONTENT_TYPE_STRING_ARRAY[index];
    }

    public int toIndex(String contentType)
    {
        // The loop returns the first matching position, so "CONTENT_TYPE_MUSIC" gives 1; a null or
        // unknown name matches nothing and yields -1.
        int index = -1;

        for (int i = 0, len = this.CONTENT_TYPE_ARRAY.length; i < len; i++)
        {
            if (this.CONTENT_TYPE_STRING_ARRAY[i].equals(contentType))
            {
                return i;
            }
        }

        return index;
    }

}
