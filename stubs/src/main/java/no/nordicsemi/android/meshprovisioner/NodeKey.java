/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * A key a node has been given, by index: one of the node's added application or network keys.
 */
package no.nordicsemi.android.meshprovisioner;

public class NodeKey {

    private final int index;
    /** Whether the node holds the new value of this key during a key refresh. */
    private final boolean updated;

    public NodeKey(final int index, final boolean updated) {
        this.index = index;
        this.updated = updated;
    }

    public int getIndex() {
        return index;
    }
}
