/*
 * Builds a JSON summary of an AudioAttributes with three keys: content_type, flags and usage. It
 * uses the three attribute helpers' shared instances to turn each raw int into text or a JSON
 * array.
 */
package nielsen.metersdk.meters.media.audio.attributes;

import android.media.AudioAttributes;

import nielsen.metersdk.fdl.FDL;

import org.json.JSONObject;

public class AudioAttributesUtil
{
    private static final AudioAttributesUtil instance = new AudioAttributesUtil();

    private final String TAG = "NGM:AudioAttributesUtil";

    private final AudioAttributesContentTypeUtil audioAttributesContentTypeUtil = AudioAttributesContentTypeUtil.getInstance();

    private final AudioAttributesFlagsUtil audioAttributesFlagsUtil = AudioAttributesFlagsUtil.getInstance();

    private final AudioAttributesUsageUtil audioAttributesUsageUtil = AudioAttributesUsageUtil.getInstance();

    public final String CONTENT_TYPE = "content_type";

    private final String FLAGS = "flags";

    private final String USAGE = "usage";

    public static AudioAttributesUtil getInstance()
    {
        return AudioAttributesUtil.instance;
    }

    public AudioAttributesUtil() {

    }

    public JSONObject toJSON(AudioAttributes data)
    {
        JSONObject result = new JSONObject();

        // Any exception is logged through FDL and the partly filled object is still returned. For
        // example, a null argument throws on getContentType and yields an empty object, and a
        // failure on the flags step leaves only content_type.
        try {

            result.put( this.CONTENT_TYPE, this.audioAttributesContentTypeUtil.toString( data.getContentType() ) );
            result.put( this.FLAGS, this.audioAttributesFlagsUtil.toJSONArray( data.getFlags() ) );
            result.put( this.USAGE, this.audioAttributesUsageUtil.toString( data.getUsage() ) );

        } catch (Exception e) {
            FDL.e(this.TAG, "Exception", e);
        }

        return result;
    }

}
