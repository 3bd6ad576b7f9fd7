/*
 * Stands in for the meter engine state machine with methods that do nothing except write one
 * warning through FDL.w and return a fixed value. Every boolean query returns false,
 * operationSuccessful returns -1, and both state getters return ODM_METER_STATE_UNKNOWN. No state
 * is kept, so calls may arrive in any order and repeated calls give the same result. The only
 * input that changes a result is TDCP_CMD_REG, which the two command checks accept.
 */
package com.torvetia.meter;

import android.content.Context;

import com.torvetia.meter.tdcp.TdcpCommand;

import nielsen.metersdk.fdl.FDL;

public class MeterEngineStateMachineInterface
{

    /**
     * Both tag strings are passed to every warning, so each log entry reads the same whichever
     * method produced it.
     */
    private final String TAG = "NMS:NullMeterEngineStateMachineInterface";
    private final String NULL_TAG = "NULL";
    
	public MeterEngineStateMachineInterface()
	{

	}

    public void initStateMachine()
	{
        FDL.w(TAG, NULL_TAG);
	}

	public boolean start()
	{
        FDL.w(TAG, NULL_TAG);

		return false;
	}

	public void stop()
	{
        FDL.w(TAG, NULL_TAG);
	}

	public void reset()
	{
        FDL.w(TAG, NULL_TAG);
	}

	public MeterSdkState getMeterState(Context context)
	{
        FDL.w(TAG, NULL_TAG);
        return MeterSdkState.ODM_METER_STATE_UNKNOWN;
	}
	
	public void onReceivedStateEvent(MeterEngineStateMachine.FSM_EVENTS event)
	{
        FDL.w(TAG, NULL_TAG);
	}

	public void onReceivedReg()
	{
        FDL.w(TAG, NULL_TAG);
	}

	public boolean onReceivedMeter(boolean start)
	{
        FDL.w(TAG, NULL_TAG);

		return false;
	}

	public boolean onReceivedGoSilent(boolean goSilent)
	{
        FDL.w(TAG, NULL_TAG);

		return false;
	}

	public boolean onReceivedUnreg()
	{
        FDL.w(TAG, NULL_TAG);

		return false;
	}

	public boolean onReceivedReset()
	{
        FDL.w(TAG, NULL_TAG);

		return false;
	}

	public boolean isOkToAcceptCommand(TdcpCommand command)
	{
		// A registration command returns true here before the warning is reached, so REG can be
		// accepted while every other command is refused with a logged warning.
		if (command == TdcpCommand.TDCP_CMD_REG)
		{
			return true;
		}

        FDL.w(TAG, NULL_TAG);

		return false;
	}

	public boolean isOkToAckCommand(TdcpCommand command)
	{
		// Same REG-only rule as isOkToAcceptCommand, so a registration command can also be
		// acknowledged.
		if (command == TdcpCommand.TDCP_CMD_REG)
		{
			return true;
		}
        FDL.w(TAG, NULL_TAG);

		return false;
	}

	public boolean isOkToSendHeartbeat()
	{
        FDL.w(TAG, NULL_TAG);

		return false;
	}

	public void configHasChanged()
	{
        FDL.w(TAG, NULL_TAG);
	}

	public void paramHasChanged(String paramName)
	{
        FDL.w(TAG, NULL_TAG);
	}

	public void onDataRoamingChange(boolean isNowRoaming)
	{
        FDL.w(TAG, NULL_TAG);
	}

	public void operationFailed()
	{
        FDL.w(TAG, NULL_TAG);
	}

	public long operationSuccessful()
	{
        FDL.w(TAG, NULL_TAG);

		return -1;
	}

	public boolean isRunning()
	{
        FDL.w(TAG, NULL_TAG);

		return false;
	}

	public MeterSdkState getOutputState()
	{
        FDL.w(TAG, NULL_TAG);
		return MeterSdkState.ODM_METER_STATE_UNKNOWN;
	}
}
