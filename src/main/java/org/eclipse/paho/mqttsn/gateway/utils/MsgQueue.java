package org.eclipse.paho.mqttsn.gateway.utils;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A dispatcher's message queue: control messages go first, get() waits for a message.
 */
public class MsgQueue {
    private final LinkedBlockingDeque<Object> queue = new LinkedBlockingDeque<>();

    public void addFirst(Object o) {
        queue.addFirst(o);
    }

    public void addLast(Object o) {
        queue.addLast(o);
    }

    public Object get() throws InterruptedException {
        return queue.takeFirst();
    }
}
