/*
 * Mutable holder for agreement state: an error flag, two version strings and a final list of Eula
 * entries.
 */
package com.torvetia.meter.eula;

import java.util.ArrayList;

public class Eulas {

    public boolean eulaError = false;

    public String eulaVersion;

    public String eulaAcceptedVersion;

    public final ArrayList<Eula> eulaLinks = new ArrayList<>();
}
