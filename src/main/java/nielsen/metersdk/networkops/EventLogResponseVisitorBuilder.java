package nielsen.metersdk.networkops;

import android.content.Context;

import nielsen.metersdk.utilities.EventLogRequestListener;

/**
 * Makes the visitor that acts on an event-log listener's upload answers; subclasses make their
 * own kind.
 */
public class EventLogResponseVisitorBuilder {
    public EventLogResponseVisitorBuilder() {
    }

    public EventLogResponseVisitor getInstance(Context context, EventLogRequestListener eventLogRequestListener) {
        return new EventLogResponseVisitor(context, eventLogRequestListener);
    }
}
