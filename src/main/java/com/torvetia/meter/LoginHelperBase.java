/*
 * Default login helper that holds the credentials of the current sign-in attempt and gives no-op
 * or trivial versions of the steps a market-specific helper can override. Its one working flow is
 * processCredentials. That method stores the credentials, then either hands the request to the
 * factory's currently selected helper when an access token exists and the network is up, or starts
 * a token request and records the start time that getBundle later turns into a sync duration. When
 * offline, both entry points clear the signing-in flag and show a no-connection dialog.
 */
package com.torvetia.meter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torvetia.meter.tdcp.PlvResponses;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nielsen.metersdk.MeterStatus;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.TokenRequestListener;
import nielsen.metersdk.utilities.TokenUtil;

import org.json.JSONObject;

public class LoginHelperBase {

    private final String TAG = "NMS:LoginHelperBase";
    protected final MeterSdkNames tdcpNames = MeterSdkNames.getInstance();
    protected final MeterSdkParams params = MeterSdkParams.getInstance();
    protected final MeterSdkWrapperConstants meterSdkWrapperConstants = MeterSdkWrapperConstants.getInstance();
    protected final TokenUtil tokenUtil = TokenUtil.getInstance();
    protected final PlvResponses plvResponses = PlvResponses.getInstance();
    protected final NetworkUtil networkUtil = NetworkUtil.getInstance();
    private final String PROCESS_CREDENTIALS_BEFORE_PLV = "processCredentials - getting access token before PLV";

    /**
     * Credentials of the last full processCredentials call. The short processCredentials overload
     * and getBundle read them back, and invalidatePanelist clears them.
     */
    protected String email;
    protected String password;
    protected String jwtToken;
    /**
     * Set only when a token request is started; getBundle measures elapsed milliseconds from it.
     */
    protected long start_time;
    /**
     * getRequestHeaders returns this same map, so callers share one instance and can change it;
     * nothing in this class fills it.
     */
    protected final Map<String,String> requestHeaders = new HashMap<>();
    /**
     * Not assigned in this class; the processing methods take their handler as a parameter
     * instead.
     */
    public Handler handler;

    public LoginHelperBase(){

    }

    /**
     * Empty default, like the other hook methods below: the base does nothing unless a subclass
     * overrides it.
     */
    public void validate(String username, String password) {
        // no implementation
    }

    public Class getSignInActivityClass() {
        return null;
    }

    public Class getMainServiceClass() {
        return null;
    }

    /**
     * Throws an unchecked RuntimeException with no message, so any helper asked for its business
     * unit must override this.
     */
    public String getBusinessUnit(){
        throw new RuntimeException();
    }

    /**
     * Unlike processCredentials, this does not copy the passed credentials into the fields, so
     * getBundle still reports the previous values.
     */
    public void processCredentialsMobileID(Context ctx, Handler handler, MeterUIInteractions mui,
                                           String username, String password, String jwtToken,
                                           String mobileid){

        NetworkUtil networkUtil = NetworkUtil.getInstance();
        if(networkUtil.isConnectionAvailable(ctx)){
                // Delegates to whichever helper the factory currently selects, not necessarily
                // this instance, and passes null as the final currentMobileId.
                LoginHelperFactory.getInstance().getLoginHelper().
                        processCredentialsMobileIDRequest(ctx, handler, mui, username, password, jwtToken, mobileid, null);
        }
        else {
            stopSigningIn(ctx);

            // -108 is passed as the dialog identifier together with the no-connection message
            // type; processCredentials uses the same pair.
            mui.displayDialog(-108, MeterAppMessageType.NO_DATA_CONNECTION);
        }
    }

    public void processCredentials(Context ctx, Handler handler, MeterUIInteractions mui,
                                   TokenRequestListener tokenRequestListener, String mobile){
        // Reuses the stored fields, so it repeats the last attempt's credentials; before any full
        // call they are all null.
        processCredentials(ctx, handler, mui, tokenRequestListener, mobile, email, password, jwtToken);
    }

    public void processCredentials(Context ctx, Handler handler, MeterUIInteractions mui,
                                   TokenRequestListener tokenRequestListener, String mobile,
                                   String username, String password, String jwtToken) {

        // Stored before branching, so getBundle and the short overload see these values even when
        // the token branch returns without sending a request.
        this.email = username;
        this.password = password;
        this.jwtToken = jwtToken;

        // A token already delivered in the PLV response, or a cached access token, lets the
        // request go out directly; a token is fetched first only when both are missing.
        if (tokenUtil.isTokenInPlvResponse || (tokenUtil.getAccessTokenString(ctx) != null)) {
            if (networkUtil.isConnectionAvailable(ctx)) {
                LoginHelperFactory.getInstance().getLoginHelper().processCredentialsRequest(ctx, handler, mui, mobile, username, password, jwtToken);
            }
            else {
                stopSigningIn(ctx);

                mui.displayDialog(-108, MeterAppMessageType.NO_DATA_CONNECTION);
            }
        }
        else {
            // tokenUtil.getAccessTokenString(ctx) == null
            FDL.d(TAG, PROCESS_CREDENTIALS_BEFORE_PLV);
            // Example: if getBundle is called 1200 ms after this line, it reports last_sync_time
            // as 1200.
            start_time = System.currentTimeMillis();
            // The listener is handed to the token utility; this branch sends no credentials
            // request itself.
            tokenUtil.getAccessTokenNoThrow(ctx, tokenRequestListener);
        }
    }

    public Bundle getBundle() {
        // The long difference is cast to int. If start_time was never set it is 0, so the whole
        // clock value in milliseconds is truncated by the cast.
        int syncTime = (int) (System.currentTimeMillis() - start_time);

        Bundle b = new Bundle();
        b.putInt("last_sync_time", syncTime);
        b.putString("username", email);
        b.putString("password", password);
        b.putString("jwt_token", jwtToken);
        // The base helper always reports selected_mobile_id as null.
        b.putString("selected_mobile_id", null);

        return b;
    }

    public void stopSigningIn(Context ctx) {
        // Clears the "SigningIn" preference flag; each offline exit calls it so the sign-in state
        // does not stay set.
        params.putBoolPref(ctx, "SigningIn",false);
    }

    public void handlePlvError(Context context, Handler handler, Message msg, MeterUIInteractions mui,
                               TokenRequestListener tokenRequestListener, String JWTToken, int plv) {
        // no implementation
    }

    public void handleAckInitResponse(Context context, String selectedMobileID, String responseBody) {
        // no implementation
    }

    public void handleHeartbeatAck(Context context, MeterStatus meterStatus,
                                   MeterEngineStateMachineInterface meterEngineStateMachine, String responseBody,
                                   Handler handler) {
        // no implementation
    }

    public void processCredentialsRequest(final Context context, Handler handler, final MeterUIInteractions mui,
                                          final String mobileID, final String username,
                                          final String password, final String jwtToken) {
        // no implementation
    }

    public void processCredentialsMobileIDRequest(final Context context, Handler handler, final MeterUIInteractions mui,
                                          final String mobileID, final String username,
                                          final String password, final String jwtToken,
                                                  final String currentMobileId) {
        // no implementation
    }

    /**
     * Clears only the in-memory credentials and leaves stored preferences untouched; a later
     * getBundle returns null for all three.
     */
    public void invalidatePanelist(Context context) {
        Log.d(TAG, "invalidatePanelist");
        email = null;
        password = null;
        jwtToken = null;
    }

    /**
     * The default allows every heartbeat request; an overriding helper can refuse based on the
     * JSON body.
     */
    public boolean isOkayToSendHeartbeat(Context context, JSONObject jsonRequest) {
        return true;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void handleEula(Context context, String clientGeo) {
        // no implementation
    }

    public void processAckInit(Context context, MeterUIInteractions meterUIInteractions, String requestBody, List<String> pendingMobileIDList) {
        // no implementation
    }
}
