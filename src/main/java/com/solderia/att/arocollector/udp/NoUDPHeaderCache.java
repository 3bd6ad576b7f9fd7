/*
 * Overrides nothing, so it pools UDP headers exactly as UDPHeaderCache does.
 */
package com.solderia.att.arocollector.udp;

public class NoUDPHeaderCache extends UDPHeaderCache {
}
