package org.eclipse.paho.mqttsn.gateway.client.ble;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * What BleRange asks of its owner: whether a scan result is the finder node (by its node identity
 * or its iBeacon), and the movement value it found.
 */
public interface BleMovementCallback {
    boolean matchFinderNodeId(ScanResult result);

    boolean matchFinderIBeacon(ScanResult result);

    void onMovementDetected(int movement);
}
