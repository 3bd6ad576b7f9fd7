/*
 * Holds one shared instance of byte-unit multipliers: 1 for bytes, 1024 for KB and 1,048,576 for
 * MB.
 */
package com.torvetia.meter.tdcp;

public final class NormalizedUnits {

    final long Bytes;
    final long KB;
    public final long MB;

    private static final NormalizedUnits instance = new NormalizedUnits();

    public static NormalizedUnits getInstance() {
        return instance;
    }

    private NormalizedUnits() {
        Bytes = 1L;
        KB = 1024L;
        MB = 1024 * KB;
    }
}
