/*
 * Base event record. The constructor stores an event id, derives its readable type through
 * EMMEventTypes, and stamps a time that is then fixed in three forms: time, timeAsLong and
 * timeAsString.
 */
package nielsen.metersdk.models;

import android.content.Context;

import nielsen.metersdk.utilities.EMMEventTypes;

public class ChimeraEvent {

    protected Integer id;
    protected String type; // Human-readable event type

    public static final String DUMMY_PHONE_NUMBER = "00000000";
    protected final EventConstants eventConstants = EventConstants.getInstance();
    private static final String LOG_TAG = "NMS:ChimeraEvent";

    // Both hold the same time, once as Long and once as String
    public final Long timeAsLong; // Milliseconds since 01-Jan-1970
    public final String timeAsString;

    ChimeraEvent(int eventId) {
        // setId keeps type in step with id, so a later setId call also refreshes type.
        setId(eventId);
        time = System.currentTimeMillis();
        timeAsLong = time;
        timeAsString = timeAsLong.toString();
    }

    ChimeraEvent(int eventId, long eventTime) {
        setId(eventId);
        time = eventTime;
        timeAsLong = time;
        timeAsString = timeAsLong.toString();
    }

    public void setId(int id) {
        this.id = id;
        type = EMMEventTypes.getEventType(id);
    }

    public Integer getId(){
        return id;
    }

    public final long time;

    public void toDB(String phoneNumber, Context context) {
        // Calling toDB on a plain ChimeraEvent always throws RuntimeException.
        throw new RuntimeException();
    }

}
