package com.torvetia.meter.utilities;

import java.util.HashSet;
import java.util.Set;

/**
 * Which dialogs, by their message resource id, are showing now.
 */
public class DialogTracker {

    private static final DialogTracker instance = new DialogTracker();
    private final Set<Integer> shown = new HashSet<>();

    public static DialogTracker getInstance() {
        return instance;
    }

    public synchronized void show(int messageId) {
        shown.add(messageId);
    }

    public synchronized void dismiss(int messageId) {
        shown.remove(messageId);
    }

    public synchronized boolean isShown(int messageId) {
        return shown.contains(messageId);
    }
}
