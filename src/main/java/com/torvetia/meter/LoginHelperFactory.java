/*
 * Singleton that picks which of three preallocated login helpers serves the current market, based
 * on the country of a start locale it caches. The context-taking getLoginHelper sets that locale
 * from the device, records its country as the user-selected market, and notifies a post-login
 * helper when the stored business unit changes. The no-argument overload reuses the cached locale,
 * falling back to the default locale, so its answer depends on whether the context overload ran
 * first. The same helper objects are returned every time, so their credential fields persist
 * between calls.
 */
package com.torvetia.meter;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.MeterSdkPreferences;

public class LoginHelperFactory {

    private final String TAG = "NMS:LoginHelperFactory";
    private final String INITIALIZING_WITH_EXISTING_MARKET = "getLoginHelper - Initializing with Existing Market: ";

    private static final LoginHelperFactory instance = new LoginHelperFactory();

    private final LocaleUtils localeUtils = LocaleUtils.getInstance();
    private final CommonStrings commonStrings = CommonStrings.getInstance();
    private final MeterSdkParams meterSdkParams = MeterSdkParams.getInstance();
    private final MeterSdkNames meterSdkNames = MeterSdkNames.getInstance();

    /**
     * Two instances of the same class, distinguished only by the string passed in. Like the Okta
     * helper, they live as long as the factory, so state held in a helper survives being
     * reselected.
     */
    final private CnCLoginHelper CNC_LOGIN_HELPER = new CnCLoginHelper("EMM");
    final private CnCLoginHelper NPM_TOKEN_LOGIN_HELPER = new CnCLoginHelper("NPM");
    final public OktaTokenLoginHelper OKTA_TOKEN_LOGIN_HELPER = new OktaTokenLoginHelper();

    public Class[] classes = null;
    private Locale startLocale = null;

    public LoginHelperFactory(){
        // do nothing
    }

    public static LoginHelperFactory getInstance(){
        return instance;
    }

    /**
     * Order matters: the iTAM check wins over the NPM check, and any country matching neither
     * falls back to the EMM helper.
     */
    private LoginHelperBase getLoginHelper(Locale locale){
        LoginHelperBase loginHelperBase;

        if(localeUtils.isITAM(locale.getCountry())) {
            loginHelperBase = OKTA_TOKEN_LOGIN_HELPER;
        }
        else if(localeUtils.isNPM(locale.getCountry())) {
            loginHelperBase = NPM_TOKEN_LOGIN_HELPER;
        }
        else {
            loginHelperBase = CNC_LOGIN_HELPER;
        }


        return loginHelperBase;
    }

    public LoginHelperBase getLoginHelper(Context context, PostLoginHelperBase[] postLoginHelper){
        String existingMarket = MeterSdk.getBusinessUnit(context);
        Log.d(TAG, INITIALIZING_WITH_EXISTING_MARKET + existingMarket);
        if(existingMarket != null) {
            // A stored iTAM unit clears the meter state, which ITAMHeartbeatUtil reads. Its
            // state-checking heartbeat methods then see null and keep retrying until the state is
            // written again.
            if(existingMarket.equals("iTAM")) {
                meterSdkParams.putStringPref(context, "meter_state_output_string", null);
            }
        }

        LoginHelperBase loginHelperBase;

        Locale currentLocale = localeUtils.getCurrentLocale(context);
        // Overwrites any locale cached by an earlier call, so a device locale change is picked up
        // here and then reused by the no-argument overload.
        this.startLocale = currentLocale;
        if(this.startLocale == null) {
            Log.d(TAG, "null");
            initStartLocale();
        }
        String startCountry = this.startLocale.getCountry();
        Log.d(TAG, startCountry);
        MeterSdkPreferences.putString(context, "user_selected_market", startCountry);
        String newMarket = MeterSdk.getBusinessUnit(startCountry);

        // Example: with a stored unit of "iTAM" and a country that maps to another unit,
        // postLoginHelper[1] is notified; any other change notifies postLoginHelper[0]; a first
        // run with no stored unit notifies neither.
        boolean same = existingMarket == null || existingMarket.equals(newMarket);
        if(!same) {
            String lastString = "changeBusinessUnit" +
                    " " +
                    existingMarket +
                    " " +
                    newMarket;

            Log.d(TAG, lastString);

            // The array must hold at least two entries when leaving iTAM and at least one
            // otherwise; its length is not checked.
            if(existingMarket.equals("iTAM")) {
                postLoginHelper[1].changeBusinessUnit(context);
            }
            else {
                postLoginHelper[0].changeBusinessUnit(context);
            }
        }
        loginHelperBase = getLoginHelper(this.startLocale);

        return loginHelperBase;
    }

    public LoginHelperBase getLoginHelper() {
        LoginHelperBase b = null;
        // Initializes only when no locale is cached; once either overload has set it, the choice
        // stays fixed until the context overload runs again.
        if(this.startLocale == null) {
            Log.d(TAG, "null");
            initStartLocale();
        }

        b = getLoginHelper(this.startLocale);

        return b;
    }

    private void initStartLocale() {
        // Locale.US is used only if the default locale comes back null.
        this.startLocale = Locale.getDefault();
        if(this.startLocale == null) {
            Log.d(TAG, "null");
            this.startLocale = Locale.US;
        }
    }
}
