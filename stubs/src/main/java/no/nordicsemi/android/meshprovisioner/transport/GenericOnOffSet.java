/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Generic OnOff Set (acknowledged): sets the Generic OnOff state of a node, encrypted with an
 * application key, with a transaction identifier and an optional transition time and delay.
 */
package no.nordicsemi.android.meshprovisioner.transport;

import no.nordicsemi.android.meshprovisioner.ApplicationKey;

public class GenericOnOffSet extends MeshMessage {

    final ApplicationKey appKey;
    final boolean state;

    /**
     * tId is the transaction identifier (its low octet), by which a real node tells a
     * retransmission from a new set. The transition time and delay are left out when null; the
     * node stand-in applies the state at once.
     *
     * @throws IllegalArgumentException when the transition steps are outside 0..62, the
     *                                  resolution outside 0..3 or the delay outside 0..255
     */
    public GenericOnOffSet(final ApplicationKey appKey, final boolean state, final int tId,
                           final Integer transitionSteps, final Integer transitionResolution,
                           final Integer delay) {
        if (transitionSteps != null && (transitionSteps < 0 || transitionSteps > 0x3E))
            throw new IllegalArgumentException("Transition steps must be 0..62");
        if (transitionResolution != null && (transitionResolution < 0 || transitionResolution > 3))
            throw new IllegalArgumentException("Transition resolution must be 0..3");
        if (delay != null && (delay < 0 || delay > 0xFF))
            throw new IllegalArgumentException("Delay must be 0..255");
        this.appKey = appKey;
        this.state = state;
    }
}
