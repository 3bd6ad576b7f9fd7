/*
 * Each time the timer expires, posts a TDCP heartbeat command to the handler given to init, unless
 * the user-selected market counts as ITAM. readConfigData takes the period and delay from the
 * heartbeat interval preference and reports a change only while running. init must be called
 * before the timer fires, because it stores the handler that runOperationInternal sends to.
 */
package com.torvetia.meter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.torvetia.meter.tdcp.MeterSdkMessageType;
import com.torvetia.meter.tdcp.TdcpCommand;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.PeriodicHandler;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.MeterSdkPreferences;

public class Heartbeat extends PeriodicHandler {
	private String LOG_TAG = "NMS:Heartbeat";
	private final String INIT = "init";
	private final String RUN_OPERATION_INTERNAL = "runOperationInternal - In Heartbeat timer expiration...";
	private final String HEARTBEAT_LAST_ATTEMPT_TIME ="heartbeat_last_attempt_time";
	private final String READ_CONFIG_DATA = "readConfigData: Previous period=";
	private final String NEW_PERIOD = ", new period=";

	/**
	 * Long.MIN_VALUE makes the first readConfigData call register a change unless the stored
	 * interval is itself Long.MIN_VALUE.
	 */
	private long m_PreviousPeriod = Long.MIN_VALUE;
	private Handler m_Handler = null;

	public Heartbeat() {
		super();
	}

	public void init(Context context, Handler handler) {
		FDL.d(LOG_TAG, INIT);
		m_Handler = handler;
		super.init(LOG_TAG, context, HEARTBEAT_LAST_ATTEMPT_TIME);
	}

	@Override
	protected synchronized void runOperationInternal() {
		FDL.d(LOG_TAG, RUN_OPERATION_INTERNAL);

		String market = MeterSdkPreferences.getString(m_Context,
				"user_selected_market",
				"");
		if (!LocaleUtils.getInstance().isITAM(market)) {
			// arg1 carries the heartbeat command and obj carries the PERIODIC reason string.
			Message msg = Message.obtain(m_Handler,
					MeterSdkMessageType.TDCP_COMMAND.getValue(),
					TdcpCommand.TDCP_CMD_HEARTBEAT.getValue(), 0,
					ITAMHeartbeatUtil.EMMHeartbeatReason.PERIODIC.toString());
			m_Handler.sendMessage(msg);
		}
	}

	@Override
	protected boolean readConfigData() {
		long previousValue = m_PreviousPeriod;
		long newPeriod = MeterSdkParams.getInstance().getLongPref(m_Context,
				"heartbeat_interval");
		boolean configChanged = false;
		if (newPeriod >= 0) {
			setPeriod(newPeriod);
		} else {
			// A negative interval, such as -5, becomes a period of 0.
			setPeriod(0);
		}
		setDelay(getPeriod());
		// Compares the raw preference value, not the clamped period, so -5 followed by -5 is no
		// change.
		if (previousValue != newPeriod) {
			FDL.d(LOG_TAG, READ_CONFIG_DATA + previousValue
					+ NEW_PERIOD + newPeriod);
			// A change is reported only if the handler is currently running.
			configChanged = m_Running;
			m_PreviousPeriod = newPeriod;
		}

		return configChanged;
	}
}
