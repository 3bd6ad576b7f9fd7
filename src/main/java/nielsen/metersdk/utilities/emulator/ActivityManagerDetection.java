/*
 * Looks through the services that ActivityManager reports as running for two fixed package names.
 * It records each one found in a JSON array nested under three keys. The nested objects are
 * attached before the lookup, so the result always has that structure, even when nothing is found
 * or the lookup fails. Unlike the other detections, it adds no score and never uses
 * scoreAccumulator.
 */
package nielsen.metersdk.utilities.emulator;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.ExceptionUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityManagerDetection extends Detection{
    private final String TAG = "NMS:ActivityManagerDetection";

    /**
     * Keys for the three nesting levels of the returned JSON.
     */
    private final String ACTIVITY_MANAGER = "activity_manager";
    private final String RUNNING_SERVICES = "running_services";
    private final String BLUESTACKS_2 = "bluestacks_2";

    // BlueStacks services
    private final String GAMEPOPHOME_PACKAGE = "com.bluestacks.gamepophome";
    /**
     * Compared case-insensitively with each running service's package name; the constant itself is
     * written to the array.
     */
    private final String POP_STORE_PACKAGE = "com.pop.store";

    @Override
    public JSONObject detect(final Context context, final StringBuilder scoreAccumulator) {
        JSONObject scoreboard = new JSONObject();                   // Outer container

        try
        {
            JSONObject activityManager = new JSONObject();          // activity_manager
            // Each container is attached before it is filled. Entries added to the inner array
            // later still show up in scoreboard, because it holds the same objects.
            scoreboard.put(ACTIVITY_MANAGER, activityManager);

            JSONObject runningServices = new JSONObject();          // running_services
            activityManager.put(RUNNING_SERVICES, runningServices);

            JSONArray bluestacks2 = new JSONArray();                 // bluestacks_2
            runningServices.put(BLUESTACKS_2, bluestacks2);

            final ActivityManager mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for the whole list without a cap.
            final List<ActivityManager.RunningServiceInfo> serviceList = mActivityManager.getRunningServices(Integer.MAX_VALUE);
            if (serviceList != null)
            {
                final int size = serviceList.size();
                // These flags make each package name appear at most once in the array, even when
                // several of its services are running.
                boolean gamePopHomeFound = false;
                boolean popStoreFound = false;

                for (int i = 0; i < size; i++)
                {
                    final ActivityManager.RunningServiceInfo serviceInfo = serviceList.get(i);
                    final ComponentName component = serviceInfo.service;
                    final String packageName = component.getPackageName();

                    if (!gamePopHomeFound && packageName.equalsIgnoreCase(GAMEPOPHOME_PACKAGE))
                    {
                        gamePopHomeFound = true;
                        bluestacks2.put(GAMEPOPHOME_PACKAGE);
                    }

                    if (!popStoreFound && packageName.equalsIgnoreCase(POP_STORE_PACKAGE))
                    {
                        popStoreFound = true;
                        bluestacks2.put(POP_STORE_PACKAGE);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // On any failure, such as a null ActivityManager, the error is logged and the already
            // built empty structure is returned.
            FDL.e(TAG, ExceptionUtil.getInstance().EXCEPTION, e);
        }
        return scoreboard;
    }
}
