/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Formats 16-bit mesh addresses for logs.
 */
package no.nordicsemi.android.meshprovisioner.utils;

import java.util.Locale;

public final class MeshAddress {

    private MeshAddress() {
    }

    /**
     * Four upper-case hex digits of the 16-bit address, e.g. 0x0001 gives "0001", or "0x0001"
     * when add0x is true.
     */
    public static String formatAddress(final int address, final boolean add0x) {
        final String hex = String.format(Locale.US, "%04X", address & 0xFFFF);
        return add0x ? "0x" + hex : hex;
    }
}
