/*
 * Turns RSSI readings from scan results that the callback recognises into coarse proximity levels.
 * Matching readings are collected until three samples exist; the strongest is then mapped to 0,
 * 25, 50, 75 or 100, reported through the callback and the samples are discarded. Results the
 * callback does not recognise are ignored entirely.
 */
package org.eclipse.paho.mqttsn.gateway.client.ble;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Vector;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/**
 * Heuristically based movement detection
 */
public class BleRange {
    private final static int DEF_SAMPLE_SIZE = 3;
    /**
     * Static, so the sample count is shared by every instance.
     */
    private static int sampleSize = DEF_SAMPLE_SIZE;
    private BleMovementCallback mCallback;
    private Vector<Integer> mRssiVector;
    private int currentMaximum = 0;

    public BleRange(@NonNull BleMovementCallback callback) {
        mCallback = callback;
        mRssiVector = new Vector<>();
    }

    public void onScanResult(final ScanResult result) {
        if (mCallback.matchFinderNodeId(result)) {
            GatewayLogger.log(2, "BM node id detected");
        } else if (mCallback.matchFinderIBeacon(result)) {
            GatewayLogger.log(2, "BM iBeacon detected");
        } else {
            return;
        }
        // The vector is cleared on reaching sampleSize, so this check keeps it from growing past
        // that size.
        if (mRssiVector.size() < sampleSize) {
            mRssiVector.addElement(result.getRssi());
        }
        calculateProgressUpdate();
    }


    /**
     * Discards a partial batch, so the next report needs a full set of new samples.
     */
    public void reset() {
        mRssiVector.clear();
    }

    public void calculateProgressUpdate() {
        if (mRssiVector.size() >= sampleSize) {
            // Example: samples -60, -75 and -80 give a maximum of -60, which falls in the -71 band
            // and reports 75.
            currentMaximum = Collections.max(mRssiVector);
            GatewayLogger.log(2, "BM RSSI: " + currentMaximum + " " + mRssiVector.toString());
            // Map the strongest RSSI of the samples to a proximity level
            if (currentMaximum >= -52) {
                reportProgress(100);
            } else if (currentMaximum >= -71) {
                reportProgress(75);
            } else if (currentMaximum >= -85) {
                reportProgress(50);
            } else if (currentMaximum >= -95) {
                reportProgress(25);
            } else {
                reportProgress(0);
            }
            // Clearing starts a fresh batch, so each report reflects exactly sampleSize new
            // readings.
            mRssiVector.clear();
        }
    }

    private void reportProgress(int value) {
        if (mCallback != null) {
            mCallback.onMovementDetected(value);
        }
    }
}
