package nielsen.metersdk.utilities.emulator;

import android.content.Context;

import org.json.JSONObject;

/**
 * One emulator check: it reports what it found, with a "score" when it found something.
 */
public abstract class Detection {
    public abstract JSONObject detect(Context context, StringBuilder scoreAccumulator);
}
