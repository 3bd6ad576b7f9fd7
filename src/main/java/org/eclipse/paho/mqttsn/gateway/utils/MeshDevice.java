/*
 * Holds one mesh device's identity, unicast address and device key, checked once in the
 * constructor and then only read back through getters. No setters exist, so each value, including
 * the UUID derived from the IMEI, stays fixed for the object's life.
 */
package org.eclipse.paho.mqttsn.gateway.utils;

import no.nordicsemi.android.meshprovisioner.utils.MeshParserUtils;

/**
 *
 * An object for storing Mesh Device info
 */
public class MeshDevice
{
    private String imei;
    private int address = 0;
    private String uuid;
    private byte[] deviceKey;
    private long deviceKeyTime;
    private boolean finderEnabled = false;

    /**
     * Rejects an IMEI that is not exactly 15 characters, an address outside 0 to 0x7FFF (32767)
     * and a key that is not exactly 16 bytes. A null IMEI or key fails earlier with a
     * NullPointerException.
     */
    public MeshDevice(String imei, int address, byte[] key, long keyTime, boolean finderEnable)
            throws IllegalArgumentException {
        if (imei.length() != 15) {
            throw new IllegalArgumentException ("IMEI is invalid " + imei);
        }
        if ((address < 0) || (address > 0x7FFF)) {
            throw new IllegalArgumentException ("address is invalid " + address);
        }
        if (key.length != 16) {
            throw new IllegalArgumentException ("key is invalid " + key);
        }

        this.imei = imei;
        this.uuid = MeshParserUtils.uuidFromIMEI(imei);
        this.address = address;
        this.deviceKey = key;
        this.deviceKeyTime = keyTime;
        this.finderEnabled = finderEnable;
    }

    public String getIMEI()
    {
        return this.imei;
    }

    public String getUUID()
    {
        return this.uuid;
    }

    public int getAddress()
    {
        return this.address;
    }

    /**
     * Returns the array the constructor stored, not a copy, so changes made by a caller show up in
     * this object.
     */
    public byte[] getDeviceKey()
    {
        return this.deviceKey;
    }

    public long getDeviceKeyTime()
    {
        return this.deviceKeyTime;
    }

    public boolean getFinderEnabled()
    {
        return this.finderEnabled;
    }
}
