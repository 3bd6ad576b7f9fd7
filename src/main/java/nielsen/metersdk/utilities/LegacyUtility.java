/*
 * Reads string values from the legacy "PrefConfig" shared preferences store, and works out the
 * hardware ID used for EMMs. In that store both the pref name and its value are encoded:
 * getEncodedValue encodes the name with EncryptUtils and looks it up, and getStringPrefLegacy
 * decodes any value it finds or falls back to the caller's default. getOldEMMHardwareID reads the
 * legacy store and then the current MeterSdkParams store. If neither has a value, it builds an ID
 * from the IMEI, the MAC address or the Android ID and saves it only when not regenerating. One
 * eagerly created instance is shared through getInstance.
 */
package nielsen.metersdk.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import nielsen.metersdk.fdl.FDL;

//***************************************************************************************************************************************************************	
	//***************************************************************************************************************************************************************	
	/** Legacy code that enables communication with pre-existing meter code. */
	public class LegacyUtility 
	{
		private final String LOG_TAG = "NMS:LegacyUtility";

		private CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
		private CommonStrings commonStrings = CommonStrings.getInstance();
		private CommonSeps commonSeps = CommonSeps.getInstance();
		
		//Legacy constants
		public final String COMMON_PREFS_LEGACY_NAME = "PrefConfig";

		private static final LegacyUtility instance = new LegacyUtility();
		public static LegacyUtility getInstance(){return instance;}

		//***************************************************************************************************************************************************************	
		private String getEncodedValue(Context context, SharedPreferences prefs, String prefName)
		{
			// Stays null when prefName is null or cannot be encoded, which the caller treats as a
			// missing key.
			String encodedValue = null;	
			
			if(null != prefName)
			{					
				String encodedPrefName  = EncryptUtils.encodeBufferLegacy(context, prefName, true); 
				
				if(null != encodedPrefName) 
				{
					encodedValue = prefs.getString(encodedPrefName, null);
		        }
			}
			
			return encodedValue;
		}
				
		//***************************************************************************************************************************************************************	
		public String getStringPrefLegacy(Context context, String prefName, String defaultVal)
		{
			// The default survives a missing key, a null store or any exception while reading or
			// decoding.
			String result = defaultVal;
			SharedPreferences prefs = context.getSharedPreferences(COMMON_PREFS_LEGACY_NAME,  Context.MODE_PRIVATE);	
			if(null != prefs)
			{
				try{					
					String encodedValue = getEncodedValue(context, prefs, prefName);						
					
					if(null != encodedValue) 
					{
						result = EncryptUtils.decodeBufferLegacy(context, encodedValue, false);
			        }
				} catch (Exception e){
					// Failures are reported and swallowed, so callers never see an exception here.
					crashlyticsUtil.e(LOG_TAG, ExceptionUtil.getInstance().EXCEPTION, e);
				}
			}

			FDL.d(LOG_TAG, "getEncodedValue - result: " + result);	

			return result;
		}

		//***************************************************************************************************************************************************************	
		public String getOldEMMHardwareID(Context context, boolean bRegenerateHardwareID)
		{
			//this is the old code that generated the hardware_id for EMMs	
			String result = null;

			// Without regeneration, the legacy encoded store is read first, then the current pref
			// store. If neither holds hardware_id, a new one is generated below.
			if(!bRegenerateHardwareID)
			{
				result = getStringPrefLegacy(context, "hardware_id", null);
				if(null == result)
				{
					result = MeterSdkParams.getInstance().getStringPref(context, "hardware_id", null);
				}
			}
			// Reached when regenerating, or when neither store held a hardware_id.
			if(null == result)
			{
				if(!bRegenerateHardwareID)
				{
					FDL.w(LOG_TAG, "The hardware_id has not yet been found");
				}
				result = Utility.getCellularIMEI(context);

				if(null == result)
				{
					result = Utility.getMacAddress(context);
					if(null != result)
					{
						// Every COLON separator is stripped from the MAC address before it is used
						// as the ID.
						result = result.replace(commonSeps.COLON, commonStrings.EMPTY_STRING);
					}
				}

				if(null == result)
				{
					//none provided so use android ID
					result = Utility.getAndroidId(context);
				}

				if(null != result)
				{
					// A regenerated ID is returned without overwriting the stored one.
					if(!bRegenerateHardwareID)
					{
						MeterSdkParams.getInstance().putStringPref(context, "hardware_id", result);
						FDL.d(LOG_TAG, "The hardware_id was not set so using: " + result);
					}
				}
			}
			// May still be null if the IMEI, MAC address and Android ID lookups all return null.
			return result;
		}
	}   //class LegacyUtility
//***************************************************************************************************************************************************************
