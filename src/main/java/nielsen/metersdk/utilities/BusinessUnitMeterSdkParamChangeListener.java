package nielsen.metersdk.utilities;

import android.content.Context;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.models.ChimeraActionEventFilterVisitorFactory;

/**
 * When the business unit changes, chooses the action event filter for the new one.
 */
public class BusinessUnitMeterSdkParamChangeListener implements OnMeterSdkParamChangeListener {
    private static final String TAG = "NMS:BusinessUnitMeterSdkParamChangeListener";
    private static final String X_ODM_BUSINESS_UNIT = "x-odm-business-unit";
    private final Context context;

    public BusinessUnitMeterSdkParamChangeListener(Context context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void onChanged(String name) {
        if (X_ODM_BUSINESS_UNIT.equals(name) || MeterSdkNames.getInstance().BUSINESS_UNIT.equals(name)) {
            ChimeraActionEventFilterVisitorFactory.getInstance().init(context, true);
        }
    }

    @Override
    public void onError(String error) {
        FDL.w(TAG, "error " + error);
    }
}
