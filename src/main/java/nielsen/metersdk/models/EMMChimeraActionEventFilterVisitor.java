/*
 * Filter visitor that keeps an action event by returning true. When the action is the
 * connectivity-change constant, it logs at debug level under the caller's tag and returns false.
 */
package nielsen.metersdk.models;

import android.net.ConnectivityManager;

import nielsen.metersdk.fdl.FDL;

public class EMMChimeraActionEventFilterVisitor extends ChimeraActionEventFilterVisitor {
	private final String FILTERING_CONNECTIVITY_CHANGE = "Filtering ChimeraActionEvent with action: android.net.conn.CONNECTIVITY_CHANGE";

	// CONNECTIVITY_CHANGE actions are filtered out; every other action passes.
    @Override
	public boolean visit(String tag, String action) {
        if (action != ConnectivityManager.CONNECTIVITY_ACTION) {
            return true;
        }

        FDL.d(tag, FILTERING_CONNECTIVITY_CHANGE);

        return false;
    }


}
