/*
 * Gives the device form factor from a boolean resource and the screen size bucket from the
 * configuration as a name.
 */
package com.torvetia.odm.metersdkapplication;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.torvetia.odm.R;

import nielsen.metersdk.fdl.FDL;

public class GUIHelper
{
	private static final String LOG_TAG = "NMS:GUIHelper";

	private static final String XLARGE = "xlarge";
	private static final String LARGE = "large";
	private static final String NORMAL = "normal";
	private static final String SMALL = "small";
	private static final String UNDEFINED = "undefined";

	/**
	 * Return codes of isDeviceTablet: -1 undefined, 0 phone, 1 tablet.
	 */
	private static final byte DEVICE_TYPE_IS_UNDEFINED = -1;
	private static final byte DEVICE_TYPE_IS_PHONE = 0;
	public static final byte DEVICE_TYPE_IS_TABLET = 1;

	public static byte isDeviceTablet(Context context)
	{
		Resources res = context.getResources();
		if (res != null)
		{
			try
			{
				// The value comes from whichever resource variant matches the device.
				return (res.getBoolean(R.bool.isDeviceTablet) ? DEVICE_TYPE_IS_TABLET : DEVICE_TYPE_IS_PHONE);
			}
			catch (Resources.NotFoundException e)
			{
				FDL.e(LOG_TAG, "Exception", e);
			}
		}

		// Returned when resources are null or the boolean resource is missing.
		return DEVICE_TYPE_IS_UNDEFINED;
	}

	public static String getSizeName(Context context)
	{
		// Masks screenLayout down to its size bits; for example, a large screen yields
		// SCREENLAYOUT_SIZE_LARGE, which maps to "large".
		final int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		switch (screenSize)
		{
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return XLARGE;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return LARGE;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				return NORMAL;
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				return SMALL;
			default:
				// Covers the undefined size bucket and any value not listed.
				return UNDEFINED;
		}
	}
}
