/*
 * Scores 5 when the device reports no Bluetooth adapter. In that case it returns a bluetooth
 * object holding the CommonStrings NULL marker under adapter, plus a score of 5. Otherwise it
 * returns an empty object, and also does so when any step throws.
 */
package nielsen.metersdk.utilities.emulator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.ExceptionUtil;

import org.json.JSONObject;

public class BluetoothManagerDetection extends Detection {
    private final String TAG = "NMS:BluetoothManagerDetection";

    private final String BLUETOOTH = "bluetooth";
    private final String ADAPTER = "adapter";

    public BluetoothManagerDetection()
    {
    }

    @Override
    public JSONObject detect(final Context context, final StringBuilder scoreAccumulator) {
        JSONObject score = new JSONObject();                    // Outer container
        int scoreNumber = 0;

        JSONObject bluetooth = new JSONObject();

        try {
            // If the system service lookup gives null, getAdapter throws. The catch below turns
            // that into an empty result with no score.
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                // The bluetooth object is attached only when the adapter is missing, so a device
                // with an adapter yields no keys at all.
                score.put(BLUETOOTH, bluetooth);
                bluetooth.put(ADAPTER, CommonStrings.getInstance().NULL);
                scoreNumber += 5;
            }

            // The score key is written only when something was found, matching the other
            // detections.
            if (scoreNumber > 0) {
                score.put("score", scoreNumber);
            }

        }
        catch (Exception e) {
            FDL.e(TAG, ExceptionUtil.getInstance().EXCEPTION, e);
        }
        return score;
    }
}
