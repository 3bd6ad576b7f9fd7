/*
 * Applies TDCS set-parameter commands to the meter's stored settings. processSetParam walks the
 * CommandData array in the message and routes each tag by name. EULA and privacy policy link lists
 * are saved only under a meter-state check. Multilanguage link lists go through LinkUtils, tags
 * ending in "_array" are parsed into string lists, and every other tag goes through
 * verifyTagValue, with posting rescheduled when the value is taken. Two tags then trigger extra
 * side effects. handle only reports each entry's tag to the state machine as changed.
 */
package com.torvetia.meter.tdcp;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.torvetia.meter.MeterEngineStateMachineInterface;
import com.torvetia.meter.MeterSdkState;
import com.torvetia.meter.eula.Eula;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.eula.PrivacyPolicy;
import com.torvetia.meter.eula.PrivacyPolicyUtil;

import java.util.List;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.links.MultilanguageLink;
import nielsen.metersdk.utilities.JSONArrayUtil;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandDataProcessor {
    
    /**
     * The public constructor allows separate instances besides the shared one; every field holds a
     * final reference taken from a getInstance call, so instances hold no state of their own.
     */
    public CommandDataProcessor() {
        
    }
    
    private static final CommandDataProcessor instance = new CommandDataProcessor();

    public static CommandDataProcessor getInstance() {
        return instance;
    }

    private final String LOG_TAG = "NMS:" + CommandDataProcessor.class.getSimpleName();
    private final MeterSdkParams meterSdkParams = MeterSdkParams.getInstance();
    private final MeterSdkNames meterSdkNames = MeterSdkNames.getInstance();
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private final PrivacyPolicyUtil privatePolicyUtil= PrivacyPolicyUtil.getInstance();
    private final LinkUtils linkUtils  = LinkUtils.getInstance();
    private final JSONArrayUtil jsonArrayUtil = JSONArrayUtil.getInstance();

    private final String PROCESS_SET_PARAMS_GOT_EULA_UPDATE = "processSetParams - Got EULA update, saving data...";
    private final String PROCESS_SET_PARAMS_GOT_EULA_UPDATE_IGNORING = "processSetParams - Got EULA update, meter is inactive, ignoring";
    private final String PROCESS_SET_PARAMS_GOT_MULTI_LANGUAGE_LINKS = "processSetParams - Got new Multilanguage links: ";
    private final String PROCESS_SET_PARAM = "processSetParams";
    private final String PROCESS_SET_PARAM_VALUE = "processSetParams - tagAttrVal: ";

    /**
     * msg.obj must be a CommandData array. A null array returns true. Despite its name, success
     * is true when an entry could not be stored (verifyTagValue's sense), and the loop ends at
     * that entry. JSON errors from the _array branch propagate to the caller.
     */
    public boolean processSetParam(Context ctx, String source, MeterEngineStateMachineInterface mesmi, Message msg) throws Exception {
        boolean success = true;
   
        FDL.d(LOG_TAG, PROCESS_SET_PARAM);

        // Any other type in msg.obj throws ClassCastException here.
        TdcsCommand.CommandData[] arr = (TdcsCommand.CommandData[]) msg.obj;

        if (arr != null) {
            for (TdcsCommand.CommandData data : arr) {
                String tagAttrVal = data.m_TagAttrVal;
                FDL.d(LOG_TAG, PROCESS_SET_PARAM_VALUE + tagAttrVal);

                // An entry with a null tag is skipped without changing success.
                if (tagAttrVal != null) {
                    //Special cases
                    //EULA update
                    if ("eula_links".equals(tagAttrVal) && data.m_extraData != null) {
                        MeterSdkState meterState = mesmi.getMeterState(ctx);
                        MeterSdkState mSMachineState = mesmi.getOutputState();

                        // Links are saved unless the meter is unregistered, except while the state
                        // machine shows the EULA state; for example, unregistered with output
                        // state EULA saves, but unregistered in any other state ignores. Either
                        // way success is false, so the loop goes on.
                        if (meterState != MeterSdkState.ODM_METER_STATE_UNREGISTER
                                || mSMachineState == MeterSdkState.ODM_METER_STATE_EULA) {
                        	FDL.d(LOG_TAG, PROCESS_SET_PARAMS_GOT_EULA_UPDATE);
                        	eulaUtil.saveEULALinks(ctx, (List<Eula>) data.m_extraData);
                        }
                        else {
                        	FDL.d(LOG_TAG, PROCESS_SET_PARAMS_GOT_EULA_UPDATE_IGNORING);
                        }
                        success = false;
                    }
                    //Privacy Policy update
					else if ("privacy_policy_links".equals(tagAttrVal) && data.m_extraData != null) {
						MeterSdkState meterState = mesmi.getMeterState(ctx);
						MeterSdkState mSMachineState = mesmi.getOutputState();

						if (meterState != MeterSdkState.ODM_METER_STATE_UNREGISTER
								|| mSMachineState == MeterSdkState.ODM_METER_STATE_EULA) {
                        	FDL.d(LOG_TAG, PROCESS_SET_PARAMS_GOT_EULA_UPDATE);
							privatePolicyUtil.savePrivacyPolicyLinks(ctx, (List<PrivacyPolicy>) data.m_extraData);
						}
						else {
                        	FDL.d(LOG_TAG, PROCESS_SET_PARAMS_GOT_EULA_UPDATE_IGNORING);
                    	}
						success = false;
                    }  //Multilanguage link updates
                    else if (("enrollment_links".equals(tagAttrVal)
                            || "forgot_password_links".equals(tagAttrVal)
                            || "rewards_links".equals(tagAttrVal)
                            || "privacy_policy_download_links".equals(tagAttrVal)
							|| "privacy_policy_links".equals(tagAttrVal))
                            && data.m_extraData != null) {
                        FDL.d(LOG_TAG, PROCESS_SET_PARAMS_GOT_MULTI_LANGUAGE_LINKS + tagAttrVal);
                        linkUtils.saveMultilanguageLinks(ctx, tagAttrVal, (List<MultilanguageLink>) data.m_extraData);
                        success = false;
                    }
                    //Generic list
                    else if (tagAttrVal.endsWith("_array")) {
                        JSONObject json = new JSONObject();
                        json.put(tagAttrVal, new JSONArray(data.m_TagVal));
                        List<String> list = jsonArrayUtil.toStringList(json, tagAttrVal);
                        meterSdkParams.setParamValues(ctx, tagAttrVal, list);
                        success = false;
                    }
                    //Generic single parameter
                    else {
                        // A false result means the value was taken, so posting is scheduled and
                        // the dynamic interval is applied; a true result ends the loop below.
                        success = meterSdkParams.verifyTagValue(ctx, tagAttrVal, data.m_TagVal);
                        if (!success) {
                            MeterSdk.schedulePosting(ctx, source, LOG_TAG);
                            MeterSdk.dynamicIntervalSp(ctx);
                        }
                    }

                    // This runs after the routing above, so the tag has also gone through the
                    // generic branch; m_TagVal is handed to putBoolPref as it is.
                    if (tagAttrVal.equalsIgnoreCase("request_for_user_review")){
                    	MeterSdkParams.getInstance().putBoolPref(ctx, "user_review_enabled", data.m_TagVal);
                    }

                    if (tagAttrVal.equalsIgnoreCase("dns_vpn_meter")) {
                        // The value read is whatever "dns_vpn_meter" holds after the branch above,
                        // so a newly taken value selects vpn_type for this broadcast.
                        if (meterSdkParams.getBoolPref(ctx, "dns_vpn_meter")) {
                            Utility.saveStringPreference(ctx, "vpn_type", "dns_vpn");
                        } else {
                            Utility.saveStringPreference(ctx, "vpn_type", "legacy_vpn");
                        }

                        Intent vpn_intent = new Intent("com.torvetia.intent.VPN_CONNECT");
                        // Setting the package limits the VPN broadcast to this app.
                        vpn_intent.setPackage(ctx.getPackageName());
                        ctx.sendBroadcast(vpn_intent);
                    }

                    // The side effects above run before this break, so a failing tag still
                    // triggers them.
                    if (success) {
                    	FDL.d(LOG_TAG, "processSetParam: Error! verifyTagValue failure on TdcsCommand: "
                    		+ tagAttrVal);
                    	break;
                    }
                }
            }
        }

        return success;
    }

    /**
     * msg.obj must be a non-null CommandData array; unlike processSetParam, every entry is
     * reported, including those with a null tag.
     */
    public void handle(MeterEngineStateMachineInterface mesmi, Message msg) {
        TdcsCommand.CommandData[] tdcsCommands = (TdcsCommand.CommandData[]) msg.obj;
        for (TdcsCommand.CommandData t : tdcsCommands) {
            mesmi.paramHasChanged(t.m_TagAttrVal);
        }
    }
}
