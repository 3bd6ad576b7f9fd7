/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * A network key of the mesh network: a 12-bit key index and a 128-bit key.
 */
package no.nordicsemi.android.meshprovisioner;

public class NetworkKey {

    private final int keyIndex;
    private final byte[] key;

    /**
     * @throws IllegalArgumentException when the index is outside 0..4095 or the key is not 16 octets
     */
    public NetworkKey(final int keyIndex, final byte[] key) {
        if (keyIndex < 0 || keyIndex > 0xFFF)
            throw new IllegalArgumentException("Key index must be 0..4095: " + keyIndex);
        if (key == null || key.length != 16)
            throw new IllegalArgumentException("A network key has 16 octets");
        this.keyIndex = keyIndex;
        this.key = key.clone();
    }

    public int getKeyIndex() {
        return keyIndex;
    }
}
