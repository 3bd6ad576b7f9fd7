/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Config Composition Data Status: a node's elements and their models.
 */
package no.nordicsemi.android.meshprovisioner.transport;

import java.util.Map;

public class ConfigCompositionDataStatus extends MeshMessage {

    /** The elements keyed by element address. */
    final Map<Integer, Element> elements;

    ConfigCompositionDataStatus(final Map<Integer, Element> elements) {
        this.elements = elements;
    }
}
