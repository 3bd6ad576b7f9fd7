package nielsen.metersdk.models;

import android.content.ContentValues;
import android.content.Context;

import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.db.DbConstants;
import nielsen.metersdk.utilities.EMMEventTypes;

/**
 * The collection started or stopped, and why it stopped, recorded in events.
 */
public class EventMeterState extends ChimeraEvent {
    public enum METER_STOP_REASON {METER_OFF, UNREG, EULA}

    public static final String START = "start";
    public static final String STOP = "stop";

    private final String state;
    private final METER_STOP_REASON reason;

    public EventMeterState(String state, METER_STOP_REASON reason) {
        super(EMMEventTypes.METER_STATE);
        this.state = state;
        this.reason = reason;
    }

    @Override
    public void toDB(String phoneNumber, Context context) {
        ContentValues values = new ContentValues();
        values.put(DbConstants.EMM_EVENT_TIME, time);
        values.put(DbConstants.EMM_EVENT_TYPE, type);
        values.put(DbConstants.EVENT, state);
        if (reason != null) {
            values.put(DbConstants.STOP_REASON, reason.name());
        }
        DbAdapter.getDbAdapter(context).insertData(DbConstants.Tables.EVENTS, values);
    }
}
