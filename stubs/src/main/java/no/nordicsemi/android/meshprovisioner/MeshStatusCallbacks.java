/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Receives the messages sent through MeshManagerApi and the nodes' answers; its two methods are
 * those the gateway's MeshModelServer handles.
 */
package no.nordicsemi.android.meshprovisioner;

import androidx.annotation.NonNull;

import no.nordicsemi.android.meshprovisioner.transport.MeshMessage;

public interface MeshStatusCallbacks {

    /** A message to dst has been sent. */
    void onMeshMessageProcessed(int dst, @NonNull MeshMessage meshMessage);

    /** A message arrived from the node with unicast address src. */
    void onMeshMessageReceived(int src, @NonNull MeshMessage meshMessage);
}
