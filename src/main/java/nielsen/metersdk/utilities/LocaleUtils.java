package nielsen.metersdk.utilities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

import nielsen.metersdk.fdl.FDL;

/** provide locale utilities */
public class LocaleUtils 
{
	//country ISO 3166 country codes:
	public final String UK_ISO_3166_ALPHA_2 = "GB";
	public final String US_ISO_3166_ALPHA_2 = "US";
	public final String JP_ISO_3166_ALPHA_2 = "JP";
	public final String UK = "UK";
	public final String GB = UK_ISO_3166_ALPHA_2;
	public final String US = US_ISO_3166_ALPHA_2;
	public final String AU = "AU";
	public final String JP = JP_ISO_3166_ALPHA_2;
	public final String IT = "IT";
	public final String DE = "DE";
	public final String DK = "DK";
	public final String SE = "SE";
	public final String SA = "SA";  // Saudi Arabia
	public final String NO = "NO";
	public final String PL = "PL";  // Poland

	public final String JA_ISO_639_LANG_CODE  = "ja";
	public final String EN_ISO_639_LANG_CODE = "en";

	public final String JAPAN_LOCALE = JA_ISO_639_LANG_CODE + "_" + JP;  //"ja_JP";
	private final String US_LOCALE = EN_ISO_639_LANG_CODE + "_" + US;    //"en_US";
	private final String US_ES_LOCALE = "es_US";
	public final String SOUTH_AFRICA = "ZA";

	//Lookup table of ISO-3166-alpha-3 country codes.
	//This array needs to be updated if new countries are added to the country code array list.
	private final String[] countryLocaleCodesForISO3 = { "USA", "ITA", "DEU", "SWE", "JPN", "AUS", "GBR", "CAN" };
	/**
	 * Index-aligned with countryCallingCodes and countryCallingCodeAsStrings: entry i maps to
	 * calling code i, for example index 1 "IT" to 39 and index 6 "UK" to 44. All three have 11
	 * entries. Inserting or reordering in one array without the others shifts every later mapping.
	 * The table uses "UK", not "GB".
	 */
	private final String[] countryLocaleCodes = { "US", "IT", "DE", "SE", "JP", "AU", "UK", "DK", "NO", "SA", "CA" };
	//Lookup table of country calling codes, in the same order as countryLocaleCodes.
	//This set of codes must be updated whenever an entry is changed or added to countryLocaleCodes.
	private final int[] countryCallingCodes = {  1,  39,  49,  46,  81,  61,  44,  45,        47,      966, 1001  };
	/**
	 * Sized from countryCallingCodes and filled in the constructor, so string lookups need no
	 * conversion.
	 */
	private final String[] countryCallingCodeAsStrings = new String[countryCallingCodes.length];

	private final String TAG = "NMS:LocaleUtils";
	private final String UNSUPPORTED = "Unsupported Country Calling Code: ";
	private final String SET_COUNTRY_CODE_USING_COUNTRY_CODE = "setCountryCode - countryID: ";
	private final String GET_COUNTRY_CODE_USING_COUNTRY_CODE = "getCountryLocaleCode - countryID: ";
	private final String GET_COUNTRY_CALLING_CODE_AS_STRING = "getCountryCallingCodeAsString - countryCallingCode: ";
	private final String CURRENT_LOCALE = "current locale: ";
	private final String IS_EMM = "isEMM, country: ";

	private static final LocaleUtils instance = new LocaleUtils();
	public static LocaleUtils getInstance(){return instance;}
	
//***************************************************************************************************************************************************************		
	public LocaleUtils() 
	{
		//set up array of countryCallingCodeAsStrings:
		for(int index = 0; index < countryCallingCodeAsStrings.length; index++)
		{
			// For example, 966 becomes "966".
			countryCallingCodeAsStrings[index] = Integer.toString(countryCallingCodes[index]);
		}
	}

	//***************************************************************************************************************************************************************
	// Add ability to detect the current locale. This will be used when we want to load localized resources:
	@TargetApi(Build.VERSION_CODES.N)
	public Locale getCurrentLocale(Context context)
	{
		// Pairs the first configured locale's language with the detected country, not that
		// locale's own country. For example, language "es" with detected "US" gives es_US.
		// getLocales requires API 24 (N).
		return new Locale(context.getResources().getConfiguration().getLocales().get(0).getLanguage(),
				getInstance().getDetectedCountry(context));
	}

	//***************************************************************************************************************************************************************
	// Add a simple wrapper with no particular parameter:
	public String getLocaleStringResource(Context context, Locale locale, int resourceID)
	{
		return getLocaleStringResource(context, locale, resourceID, null);
	}

	//***************************************************************************************************************************************************************
	// Create a method that let us get access to localized strings;
	public String getLocaleStringResource(Context context, Locale locale, int resourceID, String param)
	{ 	
		// Works on a copy, so the caller's context keeps its own locale and only the derived
		// context uses the requested one.
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(locale);
		Context localizedContext = context.createConfigurationContext(configuration);
		String summary = localizedContext.getText(resourceID).toString();

		if(param != null)
		{
			// The param is formatted with the target locale's rules. With null, the raw text is
			// returned and any % specifiers stay unformatted.
			summary = String.format(locale, summary, param);
		}
		return summary;
	}

	//***************************************************************************************************************************************************************
	public CharSequence getLocaleTextResource(Context context, Locale locale, int resourceID)
	{
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(locale);
		Context localizedContext = context.createConfigurationContext(configuration);
		// Kept as a CharSequence so styled spans survive, unlike the toString in
		// getLocaleStringResource.
		CharSequence summary = localizedContext.getText(resourceID);

		return summary;
	}

	//***************************************************************************************************************************************************************
	public Resources getLocalizedResources(Context context, Locale desiredLocale) 
	{
		Configuration conf = new Configuration(context.getResources().getConfiguration());
		conf.setLocale(desiredLocale);
		Context localizedContext = context.createConfigurationContext(conf);
		return localizedContext.getResources();
	}

	//***************************************************************************************************************************************************************
	//Returns a correctly-set country calling code (not a SID)
	public String getCountryCode(Context context)
	{
		String result = null;

		//The "x-odm-country-code" checks/handles a previously downloaded country code setting:
		String countryLocaleCode = MeterSdkParams.getInstance().getStringPref(context, "x-odm-country-code");
		// Companion mode takes precedence over any stored country code.
		boolean bIsCompMode =  MeterSdkParams.getInstance().getBoolPref(context, "companion_mode", false);
		FDL.d(TAG, SET_COUNTRY_CODE_USING_COUNTRY_CODE + countryLocaleCode);
		String countryCallingCode = null;  //as string
		if (bIsCompMode) {
			// companion mode always uses the calling code "1":
			result = "1";             // USA

		} else if (countryLocaleCode != null) {
			//Convert the stored country code into its country calling code
			// (unsupported country codes are reported and returned unchanged):
			int countryCodeArrayIndex = getCountryCodeIndex(countryLocaleCode);
			// The lookup ignores case, so "it" finds index 1 and yields "39".
			if (countryCodeArrayIndex != -1) {
				//Valid country code currently exists:
				countryCallingCode = getCountryCallingCodeAsString(countryCodeArrayIndex);
			} else {
				// This country code is not in the lookup table:
				CrashlyticsUtil.getInstance().e(TAG, countryLocaleCode, new Exception());
			}

			// On a miss the stored code is returned unchanged. For example, "FR" comes back as
			// "FR", so callers may receive a locale code rather than a calling code.
			if (countryCallingCode != null) {
				countryLocaleCode = countryCallingCode;
			}
			result = countryLocaleCode;
		} else {
			// no country code has been set:
			result = countryLocaleCode;
		}

		return result;
	}

	//***************************************************************************************************************************************************************
	public String getCountryLocaleCode(Context context)
	{
		String result = null;

		String countryLocaleCode = MeterSdkParams.getInstance().getStringPref(context, "x-odm-country-code");
		FDL.d(TAG, GET_COUNTRY_CODE_USING_COUNTRY_CODE  + countryLocaleCode);
		result = getCountryLocaleCodeInstance(countryLocaleCode);

		return result;
	}

	//***************************************************************************************************************************************************************
	public String getCountryLocaleCodeInstance(String countryLocaleCode)
	{
		// This method handles any case where countryLocaleCode is already a country locale code
		// from the table and thus requires no further processing / lookup.

		if(countryLocaleCode != null)
		{
			// Case-sensitive: "us" matches nothing and is returned as given. Null is returned as
			// null.
			for (String countryCode : countryLocaleCodes) {
				if (countryCode.compareTo(countryLocaleCode) == 0) {
					// case 1: this must be an existing country locale code:
					return countryCode;
				}
			}
		}

		//Valid country code does NOT exist, or none was specified (which may be handled in some other way by
		// a particular caller of this method):
		return countryLocaleCode;
	}

	//***************************************************************************************************************************************************************
	//returns country locale code or throws Exception
	// throws Exception	If there is no available match to return:
	public String getCountryLocaleCodeInstanceWithCountryCallingCode(String countryCallingCode) throws Exception
	{
		// This method handles any case where countryCallingCode is already a country
		// calling code from the table and thus requires no further processing / lookup.

		if(countryCallingCode != null)
		{
			// Matches on the string form. For example, "44" returns "UK" and "1" returns "US".
			// Null or unmatched input throws.
			for (int index = 0; index < countryLocaleCodes.length; index++) {
				if (countryCallingCodeAsStrings[index].compareTo(countryCallingCode) == 0) {
					// case 1a: this must be an existing country calling code:
					return countryLocaleCodes[index];
				}
			}
		}

		// Valid country calling code, or country code, does NOT exist:
		throw new Exception(UNSUPPORTED + countryCallingCode);
	}

	//***************************************************************************************************************************************************************
	public int getCountryCodeIndex(String countryLocaleCode)
	{
		// Also stays -1 for null input, which is logged below like any miss.
		int result = -1;  //UNSUPPORTED, IF NOT OVERWRITTEN!!

		if(countryLocaleCode != null)
		{
			for (int index = 0; index < countryLocaleCodes.length; index++) {
				if (countryLocaleCodes[index].compareToIgnoreCase(countryLocaleCode) == 0) {
					// case 1: this must be an existing country code in the table:
					result = index;
					break;
				}
			}
		}

		if(result == -1)
		{
			//UNSUPPORTED, OR VALUE NOT SET: FOR NOW, JUST USE LOG MESSAGE:
			Log.d(TAG, "CountryLocaleCode: " + countryLocaleCode);
		}

		return result;
	}

	//***************************************************************************************************************************************************************
	public int getCountryCodeISO3Index(String countryLocaleCodeISO3)
	{
		// The result indexes countryLocaleCodesForISO3 only, not the other country tables.
		int result = -1;  //UNSUPPORTED, IF NOT OVERWRITTEN!!

		if(countryLocaleCodeISO3 != null)
		{
			for (int index = 0; index < countryLocaleCodesForISO3.length; index++) {
				if (countryLocaleCodesForISO3[index].compareToIgnoreCase(countryLocaleCodeISO3) == 0) {
					// case 1: this must be an existing ISO3 country code in the table:
					result = index;
					break;
				}
			}
		}

		return result;
	}

	//***************************************************************************************************************************************************************
	public String getCountryCallingCodeAsString(int countryCodeArrayIndex)
	{
		// No bounds check: pass only a non-negative index from getCountryCodeIndex, or this throws
		// ArrayIndexOutOfBoundsException.
		String result = countryCallingCodeAsStrings[countryCodeArrayIndex];
		FDL.d(TAG, GET_COUNTRY_CALLING_CODE_AS_STRING  + result);

		return result;
	}

	//***************************************************************************************************************************************************************
	public boolean isUSorSpanishLocaleSelected(Context context)
	{
		String currentLocale = getCurrentLocale(context).toString();
		FDL.d(TAG, CURRENT_LOCALE  + currentLocale);

		// Compares Locale.toString forms. Since the country is the detected one, an English UI
		// detected as GB gives "en_GB" and returns false.
		return (currentLocale.equals(US_LOCALE) ||currentLocale.equals(US_ES_LOCALE));
	}

	//***************************************************************************************************************************************************************
	public boolean isITAM(String countryCode)
	{
		// Case-sensitive upper-case match. A null countryCode throws NullPointerException, as in
		// isNPM and isEMM.
		return (countryCode.compareTo(DK) == 0 || countryCode.compareTo(SE) == 0|| countryCode.compareTo(SA) == 0||countryCode.compareTo(NO) == 0);
	}

	//***************************************************************************************************************************************************************
	public boolean isNPM(String countryCode)
	{
		return countryCode.compareTo(SOUTH_AFRICA) == 0;
	}

	//***************************************************************************************************************************************************************
	public boolean isEMM(String countryCode)
	{
		FDL.d(TAG, IS_EMM  + countryCode);
		// Both "GB" and "UK" qualify, and an empty code also counts as EMM.
		if( (countryCode.compareTo(US) == 0) || (countryCode.compareTo(GB) == 0) || (countryCode.compareTo(UK) == 0) ||
				(countryCode.compareTo(AU) == 0) || (countryCode.compareTo(JP) == 0) || (countryCode.compareTo(IT) == 0) ||
				(countryCode.compareTo(DE) == 0) || (countryCode.compareTo(CommonStrings.getInstance().EMPTY_STRING) == 0) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	//***************************************************************************************************************************************************************
	public String getDetectedCountry(Context context) {
		// Priority: configured locale country, SIM, network, stored x-odm-country-code, then "US".
		// Each detector is called again to produce its return value. Telephony sources report
		// lower-case ISO codes, so callers comparing case-sensitively may need to normalise.
		if(detectLocaleCountry(context) != null && !detectLocaleCountry(context).isEmpty())
			return detectLocaleCountry(context);
		else if(detectSIMCountry(context) != null && !detectSIMCountry(context).isEmpty())
			return detectSIMCountry(context);
		else if(detectNetworkCountry(context) != null && !detectNetworkCountry(context).isEmpty())
			return detectNetworkCountry(context);
		else if(MeterSdkParams.getInstance().getStringPref(context, "x-odm-country-code") != null
					&& !MeterSdkParams.getInstance().getStringPref(context, "x-odm-country-code").isEmpty())
			return MeterSdkParams.getInstance().getStringPref(context, "x-odm-country-code");
		else
			return Locale.US.getCountry();
	}

	//***************************************************************************************************************************************************************
	private String detectSIMCountry(Context context) {
		// Any failure, including a missing telephony service, yields null so the next source is
		// tried.
		try {
			TelephonyManager tm = (TelephonyManager)
					context.getSystemService(Context.TELEPHONY_SERVICE);
			String countryID = tm.getSimCountryIso();

			return countryID;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	//***************************************************************************************************************************************************************
	private String detectNetworkCountry(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager)
					context.getSystemService(Context.TELEPHONY_SERVICE);
			String countryID = tm.getNetworkCountryIso();
			return countryID;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	//***************************************************************************************************************************************************************
	private String detectLocaleCountry(Context context) {
		// A failure yields null. An empty country also falls through to the next source in
		// getDetectedCountry.
		try {
			String countryID = context.getResources().getConfiguration().getLocales().get(0).getCountry();

			return countryID;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}   //public class LocaleUtils 
//***************************************************************************************************************************************************************	
//***************************************************************************************************************************************************************
