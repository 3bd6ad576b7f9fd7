/*
 * Holds one process-wide choice of action-event filter visitor. It starts as the shared
 * ChimeraActionEventFilterVisitor instance, and init may replace it with an
 * EMMChimeraActionEventFilterVisitor. init must therefore run before
 * getChimeraActionEventFilterVisitor for the replacement to be seen.
 */
package nielsen.metersdk.models;

import android.content.Context;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.utilities.MeterSdkParams;

// Factory class

public class ChimeraActionEventFilterVisitorFactory {

    private static final ChimeraActionEventFilterVisitorFactory instance = new ChimeraActionEventFilterVisitorFactory();
    private ChimeraActionEventFilterVisitor chimeraActionEventFilterVisitor = ChimeraActionEventFilterVisitor.getInstance();

    public static ChimeraActionEventFilterVisitorFactory getInstance() {
        return instance;
    }

    private ChimeraActionEventFilterVisitorFactory() {
    }

    public void init(Context context, boolean filterActionEvents) {
        if (filterActionEvents) {
            // The business unit comes from the x-odm-business-unit preference, with the unit
            // reported by MeterSdk passed as the extra argument.
            String businessUnit = MeterSdkParams.getInstance().getStringPref(context, "x-odm-business-unit", MeterSdk.getBusinessUnit(context));

            // The match ignores case, so emm or Beta also select the EMM visitor. Any other unit,
            // or filterActionEvents set to false, leaves the current visitor unchanged.
            if ((0 == businessUnit.compareToIgnoreCase("EMM")) ||
                    (0 == businessUnit.compareToIgnoreCase("iTAM")) ||
                    (0 == businessUnit.compareToIgnoreCase("BETA")) ||
                    (0 == businessUnit.compareToIgnoreCase("NPM"))) {
                chimeraActionEventFilterVisitor = new EMMChimeraActionEventFilterVisitor();
            }
        }
    }

    public ChimeraActionEventFilterVisitor getChimeraActionEventFilterVisitor() {
        return chimeraActionEventFilterVisitor;
    }
}
