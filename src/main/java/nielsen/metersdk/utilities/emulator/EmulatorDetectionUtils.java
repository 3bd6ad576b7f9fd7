package nielsen.metersdk.utilities.emulator;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkNames;

/**
 * Runs the emulator checks. The result lists each check's report, then {"total_score": sum of
 * their scores}.
 */
public class EmulatorDetectionUtils {
    private static final String TAG = "NMS:EmulatorDetectionUtils";
    private static final EmulatorDetectionUtils instance = new EmulatorDetectionUtils();
    private static final String SCORE = "score";

    private final Detection[] detections = {new BuildDetection(), new ActivityManagerDetection(), new BluetoothManagerDetection()};

    public static EmulatorDetectionUtils getInstance() {
        return instance;
    }

    public JSONArray detectEmulator(Context context) {
        JSONArray results = new JSONArray();
        StringBuilder scoreAccumulator = new StringBuilder();
        int totalScore = 0;
        for (Detection detection : detections) {
            JSONObject result = detection.detect(context, scoreAccumulator);
            totalScore += result.optInt(SCORE, 0);
            results.put(result);
        }
        try {
            results.put(new JSONObject().put(MeterSdkNames.getInstance().TOTAL_SCORE, totalScore));
        } catch (JSONException e) {
            FDL.e(TAG, "Exception", e);
        }
        return results;
    }
}
