/*
 * Hands out EventLogWithAckResponseVisitor instances that carry a fixed command id and
 * meter-engine Handler, so every visitor it builds can post the acknowledgement for that command.
 */
package com.torvetia.meter.tdcp;

import android.content.Context;
import android.os.Handler;

import nielsen.metersdk.networkops.EventLogResponseVisitor;
import nielsen.metersdk.networkops.EventLogResponseVisitorBuilder;
import nielsen.metersdk.utilities.EventLogRequestListener;

/**
 * EventLogWithAckResponseVisitorBuilder
 */
public class EventLogWithAckResponseVisitorBuilder extends EventLogResponseVisitorBuilder {

    // DEPENDENCIES
    private final int commandId;
    private final Handler meterEngineHandler;

    /**
     * Constructor
     */
    public EventLogWithAckResponseVisitorBuilder(int commandId, Handler meterEngineHandler) {
        super();
        this.commandId = commandId;
        this.meterEngineHandler = meterEngineHandler;
    }

    @Override
    public EventLogResponseVisitor getInstance(Context context, EventLogRequestListener eventLogRequestListener) {
        // A new visitor is made on each call, and every one shares this builder's id and handler.
        return new EventLogWithAckResponseVisitor(context, eventLogRequestListener, this.commandId, this.meterEngineHandler);
    }
}
