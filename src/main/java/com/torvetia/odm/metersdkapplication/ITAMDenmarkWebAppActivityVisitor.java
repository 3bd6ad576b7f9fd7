/*
 * Adds heartbeat and FDL handling to the activity lifecycle for users who fail the panelist check.
 * On resume, it sends an enter-foreground heartbeat once until the next stop, and it starts FDL
 * sending once while the "sending_fdl" preference stays set. On stop, it clears the foreground
 * flag and the last heartbeat, so the next resume sends a heartbeat again. Back press finishes the
 * whole affinity.
 */
package com.torvetia.odm.metersdkapplication;

import android.app.Activity;
import android.os.Bundle;

import com.torvetia.meter.ITAMHeartbeatUtil;
import com.torvetia.meter.utilities.PLVUtil;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;

public class ITAMDenmarkWebAppActivityVisitor extends WebAppActivityVisitor
{
	private final String LOG_TAG = "NMS:ITAMDenmarkWebAppActivityVisitor";
	private final ITAMHeartbeatUtil itamHeartbeatUtil = ITAMHeartbeatUtil.getInstance();
	private final MeterSdkParams meterSdkParams = MeterSdkParams.getInstance();
	private final MeterSdkNames meterSdkNames = MeterSdkNames.getInstance();

	@Override
	protected void onCreate(final Activity pActivity, final Bundle pSavedInstanceState)
	{
		// Only logs; super.onCreate is not called.
		FDL.d(LOG_TAG, "onCreate");
	}

	@Override
	protected void onResume(final Activity pActivity, final String pUrl)
	{
		super.onResume(pActivity, pUrl);

		// Computed once per resume and used as the gate for both blocks below.
		final boolean isNotPanelist = !PLVUtil.getInstance().validatePanelist(pActivity.getApplicationContext(), LOG_TAG);

		// call EMM SDK Heartbeat
		if(!meterSdkParams.getBoolPref(pActivity.getApplicationContext(), "enter_foreground", false) && isNotPanelist)
		{
			meterSdkParams.putBoolPref(pActivity.getApplicationContext(), "enter_foreground", true);

			// send enter Foreground Heartbeat
			itamHeartbeatUtil.sendITAMHeartbeat(pActivity, ITAMHeartbeatUtil.EMMHeartbeatReason.ENTER_FOREGROUND);
		}

		// Nothing in this class resets "sending_fdl", so the start message is sent once while that
		// preference stays true.
		if(!meterSdkParams.getBoolPref(pActivity.getApplicationContext(), "sending_fdl", false) && isNotPanelist)
		{
			meterSdkParams.putBoolPref(pActivity.getApplicationContext(), "sending_fdl", true);

			// send Start
			FDL.forceSending(pActivity);
			FDL.sendFDL(pActivity,"start");
		}

	}

	@Override
	protected void onStop(final Activity pActivity)
	{
		super.onStop(pActivity);

		// Resetting the flag lets the next qualifying resume send a new enter-foreground
		// heartbeat.
		meterSdkParams.putBoolPref(pActivity, "enter_foreground", false);

		itamHeartbeatUtil.clearLastHeartbeat(pActivity);
	}

	@Override
	public boolean onBackPressed(final Activity pActivity)
	{
		try
		{
			FDL.d(LOG_TAG, "onBackPressed");
			// Finishes this activity and every activity below it with the same affinity.
			pActivity.finishAffinity();
		}
		catch (Exception e)
		{
			FDL.e(LOG_TAG, "Exception", e);
		}
		return false;
	}
}
