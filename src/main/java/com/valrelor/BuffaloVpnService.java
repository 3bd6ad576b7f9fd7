package com.valrelor;

import android.net.VpnService;

/**
 * The local VPN's service, which EMMVpnMeter starts and stops. Its tunnel joins with the VPN part.
 */
public class BuffaloVpnService extends VpnService {
}
