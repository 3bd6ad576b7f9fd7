package nielsen.metersdk;

import android.content.Context;
import android.widget.Toast;

import nielsen.metersdk.collector.MeterSdkCollector;

/**
 * The test screen's tool: writes the events recorded so far into a data file of the testing
 * folder, which is not posted, and says so when showEventToasts is set.
 */
public class MeterSdkTest {
    public static boolean showEventToasts;

    public static void generateJSON(Context context) {
        MeterSdkCollector.getInstance(context).postDatatoServer(4, null, context.getPackageName(), true);
        if (showEventToasts) {
            Toast.makeText(context, "JSON generated", Toast.LENGTH_SHORT).show();
        }
    }
}
