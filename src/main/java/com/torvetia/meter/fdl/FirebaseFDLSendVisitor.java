/*
 * Adds the current Firebase token to each outgoing intent as an extra, under the key name held by
 * the shared FirebaseData instance, and logs every visit.
 */
package com.torvetia.meter.fdl;

import android.content.Intent;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.fdl.FDLSendVisitor;
import nielsen.metersdk.utilities.FirebaseData;

public class FirebaseFDLSendVisitor extends FDLSendVisitor {
    private final String TAG = "NMS:FirebaseFDLSendVisitor";
    private final String VISIT = "visit";
    private final FirebaseData firebaseData = FirebaseData.getInstance();

    @Override
    public void visit(Intent intent, int i) {
        FDL.d(TAG, VISIT);
        // The token is fetched again on every visit; only the FirebaseData reference is kept in a
        // field, so the intent gets whatever token the instance holds at send time.
        String token = FirebaseData.getInstance().getToken();
        intent.putExtra(firebaseData.EXTRA_NAME, token);
    }
}
