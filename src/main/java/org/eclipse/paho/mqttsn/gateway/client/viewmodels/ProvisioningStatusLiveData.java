package org.eclipse.paho.mqttsn.gateway.client.viewmodels;

import androidx.lifecycle.LiveData;

import org.eclipse.paho.mqttsn.gateway.client.utils.ProvisionerStates;

/**
 * The step that the configuration of a mesh node has reached, for observers.
 */
public class ProvisioningStatusLiveData extends LiveData<ProvisionerStates> {
    public void onMeshNodeStateUpdated(ProvisionerStates state) {
        postValue(state);
    }
}
