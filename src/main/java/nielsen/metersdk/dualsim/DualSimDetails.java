/*
 * Reads per-slot device and SIM identifiers, operator names and codes, network type and roaming
 * state for up to two SIM slots, using reflection over whichever telephony class on the device
 * exposes slot-indexed methods. Building a DualSimDetails creates the inner CustomTelephony, whose
 * constructor picks the class, the method-name suffix and the slot values, starting from values
 * kept in MeterSdkParams preferences, and then fills the outer object's per-slot fields. Those
 * fields are read back through the slot getters, where index 0 means the first slot and any other
 * index the second. The chosen class, suffix, slot names and slot values are written back to
 * preferences, together with the operator names and the supported SIM count.
 */
package nielsen.metersdk.dualsim;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.CommonSeps;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.PermissionsUtility;
import nielsen.metersdk.utilities.SimUtils;
import nielsen.metersdk.utilities.Utility;

@SuppressLint({"NewApi"})
public class DualSimDetails{

	private static final String TAG = "NMS:DualSimDetails";

	public static final String UNKNOWN = "UNKNOWN";
	public static final String GPRS = "GPRS";

	// Base method names for the reflective lookups; scans match them as substrings of declared
	// method names, and the invoke helpers append ForPhone or the stored suffix to them.
	public static final String m_IMEI = "getDeviceId";
	public static final String m_DATA_STATE = "getDataNetworkType";
	public static final String m_SIM_SUBSCRIBER = "getSubscriberId";
	public static final String m_NETWORK_TYPE_GEMINI = "getNetworkTypeGemini";
	public static final String m_NETWORK_TYPE = "getNetworkTypeGemini";
	public static final String m_NETWORK_TYPE_NAME = "getNetworkTypeName";

	public static final String m_IS_ROAMING = "isNetworkRoaming";
	public static final String m_SIM_SERIAL = "getSimSerialNumber";
	public static final String m_SIM_OPERATOR_CODE = "getSimOperator";
	public static final String m_NETWORK_OPERATOR_CODE = "getNetworkOperator";

	public static final String m_SIM_OPERATOR_NAME = "getSimOperatorName";
	public static final String m_NETWORK_OPERATOR = "getNetworkOperatorName";
	public static final String m_SIM_OPERATOR_CODE_NUM = "getSimOperatorNumeric";
	public static final String m_IMSI = m_SIM_SUBSCRIBER;

	// Suffix tried first by the invoke helpers, as methodName + "ForPhone" taking an int, before
	// the stored suffix.
	private final String FOR_PHONE_VARIENT = "ForPhone";
	private final String FOR_SUBSCRIPTION_VARIENT =  "ForSubscription";
	private final String ANDROID_TELEPHONY_TELEPHONY_MANAGER = "android.telephony.TelephonyManager";
	// Slot names written to preferences when gettingAllMethodValues shifts both slots up by one.
	private final String ONE = "1";
	private final String TWO = "2";
	private final String m_PHONE_TYPE = "getPhoneType";

	private final CommonStrings commonStrings = CommonStrings.getInstance();
	private final PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();

	// Fields ending in _1 describe the first slot and _2 the second; CustomTelephony writes them
	// all, and they stay null or false when READ_PHONE_STATE is missing or a lookup fails.
	private String IMEI_1;
	private String IMEI_2;
	boolean isRoaming_1;
	private String isGPRS_1;
	private String IMSI_1;
	boolean isRoaming_2;
	private String isGPRS_2;
	private String IMSI_2;
	private String SIM_OPERATOR_CODE_1;
	private String SIM_OPERATOR_CODE_2;
	private String NETWORK_OPERATOR_CODE_1;
	private String NETWORK_OPERATOR_CODE_2;
	private String SIM_OPERATOR_NAME_1;

	private String SIM_OPERATOR_NAME_2;
	private String NETWORK_OPERATOR_NAME_1;
	private String NETWORK_OPERATOR_NAME_2;
	private String PHONE_TYPE_1;
	private String PHONE_TYPE_2;
	// Suffix appended to base names by the invoke helpers; isMethodExists and getMethodValue
	// overwrite it with the tail of a matching method name, so its value depends on the most
	// recent scan.
	private String SIM_VARINT = commonStrings.EMPTY;
	// Class used for every reflective call; isMethodExists sets it as a side effect and
	// fetchClassInfo stores it in preferences.
	private String telephonyClassName = commonStrings.EMPTY;

	// Slot values passed as the int argument of reflected methods; they start at 0 and 1, may be
	// replaced from preferences or from static int fields of the telephony class, and are shifted
	// by one when the first IMSI read fails.
	private int slotNumber_1 = 0;
	private int slotNumber_2 = 1;
	// Names of static int fields that hold slot values; a non-empty slotName_1 makes
	// fetchClassInfo skip its slot field search.
	private String slotName_1 = commonStrings.NULL;
	private String slotName_2 = commonStrings.NULL;

	private int[] CELL_LOC_1;
	private int[] CELL_LOC_2;
	private String NETWORK_TYPE_1;
	private String NETWORK_TYPE_2;
	// Fixed logical indices used by the public getters and by some first-pass lookups, independent
	// of the detected slot values.
	private int SLOT_INDEX_1 = 0;
	private int SLOT_INDEX_2 = 1 ;

	// Shared by every DualSimDetails; each constructor replaces it, and getSubscriberId goes
	// through the latest one, whose methods write the fields of the object that created it.
	protected static CustomTelephony customTelephony;

	/**
	 * Initialize a context .
	 *
	 * @param context
	 *            - The context.
	 */
	public DualSimDetails(Context context) {
		// On a new object IMEI_1 has not yet been assigned, so a fresh CustomTelephony is built;
		// its constructor runs the whole lookup and fills this object's fields.
		try {
			if (IMEI_1 == null) {
				customTelephony = new CustomTelephony(context);
			} else {
				customTelephony.getCurrentData();
			}
			// With both IMSIs known, getImeiList re-reads and reassigns both IMEIs; if it finds at
			// least one, getDefaultSIMInfo overwrites the slot whose IMSI matches the default
			// subscription with values from the plain TelephonyManager.
			if (verifyDefaultSubscription() && customTelephony.getImeiList().size() > SLOT_INDEX_1) {
				customTelephony.getDefaultSIMInfo();
			}
			// Runs after all lookups so the stored names reflect the final per-slot values.
			updateOperatorDetails(context);
		} catch (Exception e) {
			FDL.e(TAG, "Exception", e);
		}
	}

	// The slot argument is passed as is to the reflected method rather than mapped through
	// slotNumber_1 or slotNumber_2.
	public String getSubscriberId(int slot) {
		return customTelephony.getSubscriberId(slot);
	}

	/**
	 * Checks whether an IMSI was found for both SIM slots.
	 * 
	 * @return true if both IMSIs are present
	 */
	private boolean verifyDefaultSubscription() {
		return !(TextUtils.isEmpty(IMSI_1) || TextUtils.isEmpty(IMSI_2));
	}

	/**
	 * This Method Update the Operator info to SharePreferences.
	 * 
	 * @param context
	 *            - The Context.
	 */
	private void updateOperatorDetails(Context context) {
		// Each name is stored only when non-empty, so a failed lookup leaves the earlier stored
		// value in place; the SIM count is written every time.
		if (!TextUtils.isEmpty(getmSimOperatorName(0))) {
			MeterSdkParams.getInstance().putStringPref(context, "sim_operator_1", getmSimOperatorName(0));
		}
		if (!TextUtils.isEmpty(getmSimOperatorName(1))) {
			MeterSdkParams.getInstance().putStringPref(context, "sim_operator_2", getmSimOperatorName(1));
		}
		if (!TextUtils.isEmpty(getNETWORK_OPERATOR_NAME(0))) {
			MeterSdkParams.getInstance().putStringPref(context, "network_operator_1", getNETWORK_OPERATOR_NAME(0));
		}
		if (!TextUtils.isEmpty(getNETWORK_OPERATOR_NAME(1))) {
			MeterSdkParams.getInstance().putStringPref(context, "network_operator_2", getNETWORK_OPERATOR_NAME(1));
		}
		MeterSdkParams.getInstance().putIntPref(context, "sim_supported_count", getSupportedSimCount(),
				Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * This method checks at least one sim is supported.
	 * 
	 * @return true or false
	 */
	public boolean isSIMSupported() {
		return !TextUtils.isEmpty(IMEI_1) || !TextUtils.isEmpty(IMEI_2);
	}

	// PHONE_TYPE values are strings from a reflected call; a null or non-numeric value makes
	// parseInt throw, which is logged and yields the empty string. Any slot other than
	// SLOT_INDEX_1 reads the second slot.
	public String getPhoneType(int simSlotNumber) {
		try {
			if (simSlotNumber == SLOT_INDEX_1) {
				return SimUtils.getPhoneType(Integer.parseInt(PHONE_TYPE_1));
			} else {
				return SimUtils.getPhoneType(Integer.parseInt(PHONE_TYPE_2));
			}
		} catch (Exception e) {
			FDL.e(TAG, "Exception", e);
		}
		return commonStrings.EMPTY;
	}

	/**
	 * This method checks at both sims are supported.
	 * 
	 * @return true or false
	 */
	public boolean isDualSIMSupported() {
		return !TextUtils.isEmpty(IMEI_1) && !TextUtils.isEmpty(IMEI_2);
	}

	/**
	 * This method checks if first sim has imsi.
	 * 
	 * @return true or false
	 */	
	public boolean isFirstSimActive() {
		return (IMSI_1 != null && !TextUtils.isEmpty(IMSI_1));
	}

	/**
	 * This method checks if second sim has imsi.
	 * 
	 * @return true or false
	 */
	public boolean isSecondSimActive() {
		// The second SIM counts as active only when its IMSI differs, ignoring case, from the
		// first, so one SIM read through both slots is counted once; isFirstSimActive makes no
		// such comparison.
		return IMSI_2 != null && !TextUtils.isEmpty(IMSI_2) && (IMSI_1 == null || !IMSI_1.equalsIgnoreCase(IMSI_2));
	}

	/**
	 * To know the count of SIMs supported.
	 * 
	 * @return count
	 */
	public int getSupportedSimCount() {
		// Counts readable IMEIs rather than inserted SIMs: both present gives 2, only one gives 1,
		// none gives 0.
		if (isSIMSupported()) {
			if (isDualSIMSupported()) {
				return 2;
			} else {
				return 1;
			}
		} else {
			return 0;
		}
	}

	/**
	 * To get Imei of slot1 and slot2.
	 * 
	 * @param simSlotNumber
	 *            - simSlotNumber.
	 * @return IMEI
	 */
	public String getIMEI(int simSlotNumber) {
		// Index 0 selects the first slot; every other value, including negatives, selects the
		// second. The getters below follow the same rule.
		if (simSlotNumber == SLOT_INDEX_1) {
			return IMEI_1;
		} else {
			return IMEI_2;
		}
	}

	/**
	 * This method will return IMSI.
	 * 
	 * @param simSlotNumber
	 *            - The simSlotNumber.
	 * @return IMSI
	 */
	public String getIMSI(int simSlotNumber) {
		if (simSlotNumber == 0) {
			return IMSI_1;
		} else {
			return IMSI_2;
		}
	}

	/**
	 * To get NETWORK_OPERATOR_NAME.
	 * 
	 * @param simSlotNumber
	 *            - 0 or 1
	 * @return NETWORK_OPERATOR_NAME
	 */
	public String getNETWORK_OPERATOR_NAME(int simSlotNumber) {
		if (simSlotNumber == SLOT_INDEX_1) {
			return NETWORK_OPERATOR_NAME_1;
		} else {
			return NETWORK_OPERATOR_NAME_2;
		}
	}

	/**
	 * This method will return SIM Operator.
	 * 
	 * @param simSlotNumber
	 *            - 0 or 1
	 * @return simOperatorName
	 */
	public String getmSimOperatorName(int simSlotNumber) {
		if (simSlotNumber == SLOT_INDEX_1) {
			return SIM_OPERATOR_NAME_1;
		} else {
			return SIM_OPERATOR_NAME_2;
		}
	}

	/**
	 * This method will return the second value of the cell location stored
	 * for the slot.
	 *
	 * @param simSlotNumber
	 *            for slot 1 simSlotNumber = 0 and for slot2 simSlotNumber =
	 *            simSlotNumber
	 * */

	public int getSimLocIdFromSlot(int simSlotNumber) {
		// The CELL_LOC arrays are set only by getCurrentData with a SIM present; before that this
		// returns -1. getCellLocation always gives {-1, -1}, so the result is -1.
		if (simSlotNumber == SLOT_INDEX_1) {
			return CELL_LOC_1 == null ? -1 : CELL_LOC_1[1];
		} else {
			return CELL_LOC_2 == null ? -1 : CELL_LOC_2[1];
		}
	}

	/**
	 * This method will return NETWORK_TYPE from slot[2g,3g,4g,edge,gprs.....etc].
	 * 
	 * @param simSlotNumber
	 *            for slot 1 simSlotNumber = 0 and for slot2 simSlotNumber =
	 *            simSlotNumber
	 */
	public String getNetworkTypeFromSlot(int simSlotNumber) {
		if (simSlotNumber == SLOT_INDEX_1) {
			return NETWORK_TYPE_1;
		} else {
			return NETWORK_TYPE_2;
		}
	}

	// Splits the slot's operator code into its first three digits and the remainder, preferring
	// the network operator code and using the SIM operator code only when the network one is empty
	// and the SIM one is not. Example: "310260" gives {310, 260}.
	public int[] getNETWORK_OPERATOR_CODE(int simSlotNumber) {

		String simoperatorcode = commonStrings.EMPTY;

		if (simSlotNumber == SLOT_INDEX_1) {
			if (TextUtils.isEmpty(NETWORK_OPERATOR_CODE_1) && !TextUtils.isEmpty(SIM_OPERATOR_CODE_1)) {
				simoperatorcode = SIM_OPERATOR_CODE_1;
			} else {
				simoperatorcode = NETWORK_OPERATOR_CODE_1;
			}
		} else {
			if (TextUtils.isEmpty(NETWORK_OPERATOR_CODE_2) && !TextUtils.isEmpty(SIM_OPERATOR_CODE_2)) {
				simoperatorcode = SIM_OPERATOR_CODE_2;
			} else {
				simoperatorcode = NETWORK_OPERATOR_CODE_2;
			}
		}
		// Both entries default to -1, which is what a null code or one shorter than three
		// characters returns.
		int[] codes = new int[2];
		codes[0] = -1;
		codes[1] = -1;
		try {
			// first three digits and the rest of the operator code
			if (simoperatorcode != null && simoperatorcode.length() >= 3) {
				codes[0] = Integer.parseInt(simoperatorcode.substring(0, 3));
				// For a code of exactly three digits such as "310", substring(3) is empty and
				// parseInt throws after codes[0] was set, so the result is {310, -1}; any part
				// that fails to parse keeps -1.
				codes[1] = Integer.parseInt(simoperatorcode.substring(3));
			}
		} catch (Exception e) {
			FDL.e(TAG, "Exception", e);
		}
		return codes;
	}

	/**
	 * To know isRoaming or not.
	 * 
	 * @param simSlotNumber
	 *            - 0 or 1
	 * @return true or false
	 */
	public boolean isRoaming(int simSlotNumber) {
		if (simSlotNumber == SLOT_INDEX_1) {
			return isRoaming_1;
		} else {
			return isRoaming_2;
		}
	}

	// Performs the reflective discovery and the value reads; as an inner class it writes the outer
	// object's fields directly, and its constructor runs class discovery before any value is read.
	class CustomTelephony {

		Context mContext;
		/**
		 * Candidate classes tried in this order by fetchClassInfo; a class absent on the device is
		 * skipped through isTelephonyClassExists.
		 */
		private final String[] listofClass = new String[] { "com.mediatek.telephony.TelephonyManagerEx", "android.telephony.TelephonyManager",
				"android.telephony.MSimTelephonyManager", "android.telephony.TelephonyManager" };

		TelephonyManager telephony;

		public CustomTelephony(Context context) {

			try {
				mContext = context;
				telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// Values saved by an earlier fetchClassInfo; the slot values restored here survive
				// when slotName_1 is non-empty, because fetchClassInfo then skips its slot search.
				telephonyClassName = MeterSdkParams.getInstance().getStringPref(context, "dual_sim_class");
				SIM_VARINT = MeterSdkParams.getInstance().getStringPref(context, "sim_variant");

				// slot name;
				slotName_1 = MeterSdkParams.getInstance().getStringPref(context, "sim_slot_name_1");
				slotName_2 = MeterSdkParams.getInstance().getStringPref(context, "sim_slot_name_2");

				// slot slotNumber;
				slotNumber_1 = MeterSdkParams.getInstance().getIntPref(context, "sim_slot_number_1");
				slotNumber_2 = MeterSdkParams.getInstance().getIntPref(context, "sim_slot_number_2");

				// fetchClassInfo resets telephonyClassName before the checks below, so they test
				// the class it just chose; a class with none of the expected methods triggers
				// another search.
				fetchClassInfo();
				if (telephonyClassName.equalsIgnoreCase(commonStrings.EMPTY)) {
					fetchClassInfo();
				} else {
					// this checks if the expected methods exist in the stored class
					if (!isValidMethod(telephonyClassName)) {
						fetchClassInfo();
					}
				}
				// value fetching
				gettingAllMethodValues();
			} catch (Exception e) {
				FDL.e(TAG, "Exception", e);
			}
		}

		/**
		 * method that run for the respected class and method and return the
		 * IMSI
		 * 
		 * @param mSimSlotNumber
		 *            - slot number
		 * @return IMSI
		 */
		public String getSubscriberId(int mSimSlotNumber) {
			try {
				// getMethodValue scans for an int- or long-taking method whose name contains
				// getSubscriberId, updating SIM_VARINT along the way.
				return getMethodValue(telephonyClassName, m_SIM_SUBSCRIBER, mSimSlotNumber);
			} catch (Exception e) {
				FDL.e(TAG, "Exception", e);
				return commonStrings.EMPTY;
			}
		}

		/**
		 * fetches the correct class, method and slot name and number
		 */
		public void fetchClassInfo()  {
			// Starts from the platform TelephonyManager; because isMethodExists sets
			// telephonyClassName whenever it finds a match, the class in effect is the last
			// candidate that matched when the loop breaks or ends.
			try {
				telephonyClassName = ANDROID_TELEPHONY_TELEPHONY_MANAGER;
				for (String s : listofClass) {
					// first fetching apppropriate class name
					if (isTelephonyClassExists(s)) {
						// Stops at a class with a device-id method once SIM_VARINT no longer
						// equals commonStrings.EMPTY (isMethodExists may have just set it), or at
						// a class with an operator-name method.
						if (isMethodExists(s, m_IMEI) && !SIM_VARINT.equalsIgnoreCase(commonStrings.EMPTY))
						{
							break;
						}
						if ((isMethodExists(s, m_NETWORK_OPERATOR) || isMethodExists(s, m_SIM_OPERATOR_NAME))) {
							break;
						}
					}
				}
				// The slot search walks all candidates, not only the chosen class, and stops once
				// slotName_1 is non-empty; each pass may reset both slot values to 0 and 1 when
				// the field lookup fails.
				for (String s : listofClass) {
					// now fetching valid slot_numbers;
					try{
						if (slotName_1 != null && !slotName_1.equalsIgnoreCase(commonStrings.EMPTY))
						{
							break;
						}
						getValidSlotFields(s);
						getSlotNumber(s);
					}catch (Exception e){
						FDL.e(TAG, "Exception", e);
					}
				}

				// Persisting here lets the next construction start from these values.
				MeterSdkParams sdkParams = MeterSdkParams.getInstance();
				// saving values:--------------------
				sdkParams.putStringPref(mContext, "dual_sim_class", telephonyClassName);
				sdkParams.putStringPref(mContext, "sim_variant", SIM_VARINT);
				sdkParams.putStringPref(mContext, "sim_slot_name_1", slotName_1);
				sdkParams.putStringPref(mContext, "sim_slot_name_2", slotName_2);

				sdkParams.putIntPref(mContext, "sim_slot_number_1", slotNumber_1, Integer.MIN_VALUE, Integer.MAX_VALUE);
				sdkParams.putIntPref(mContext, "sim_slot_number_2", slotNumber_2, Integer.MIN_VALUE, Integer.MAX_VALUE);
				// Saving values end:----------------
			} catch (Exception e) {
				FDL.e(TAG, "Exception", e);
			}
		}

		/**
		 * method to check if method exist within a class, if value returned is
		 * null then trying to try different class
		 * 
		 * @param classname
		 * @return true if one of the expected methods exists
		 */
		public boolean isValidMethod(String classname) {
			boolean flag = false;
			try {
				if (isMethodExists(classname, m_IMEI) || isMethodExists(classname, m_NETWORK_OPERATOR)
						|| isMethodExists(classname, m_SIM_OPERATOR_NAME)) {
					flag = true;
				}
			} catch (Exception e) {
				FDL.e(TAG, "Exception", e);
			}
			return flag;
		}

		/**
		 * Scans the declared String-returning methods from the end of the array for a name
		 * containing methodname whose first parameter is int or long, and returns the first
		 * non-empty result of calling it. Declared-method order is unspecified, so which of
		 * several matches runs first can vary between runtimes. Returns the empty string when
		 * nothing matches or the class is missing.
		 */
		public String getMethodValue(String className, String methodname, int parameterValue) {

			String methodValue = commonStrings.EMPTY;
			try {
				Class<?> demoClass = Class.forName(className);
				Method[] demoClassMethods = demoClass.getDeclaredMethods();

				for (int count = demoClassMethods.length - 1; count >= 0; count--) {
					// fetching all String type return methods
					if (demoClassMethods[count].getReturnType().equals(String.class)) {
						String name = demoClassMethods[count].getName();
						if (name.contains(methodname)) {
							// searching method which takes one parameter i.e.
							// int/long only

							Class<?> parameterType[] = demoClassMethods[count].getParameterTypes();
							if (parameterType.length > 0) {
								if (parameterType[0].equals(int.class)) {
									try {
										// SIM_VARINT becomes the name's tail after methodname's
										// length, e.g. "Ext" for getSubscriberIdExt(int), before
										// the call so invokeMethod can use it; it keeps that value
										// even when the call yields nothing.
										SIM_VARINT = name.substring(methodname.length(), name.length());
										// Names equal to the base plus Name, ForPhone or
										// ForSubscription are passed over; invokeMethod is handed
										// telephonyClassName rather than className and tries the
										// ForPhone form on its own.
										if (!name.equalsIgnoreCase(methodname + "Name") 
												&& !name.equalsIgnoreCase(methodname + FOR_PHONE_VARIENT)
												&& !name.equalsIgnoreCase(methodname + FOR_SUBSCRIPTION_VARIENT)) {
											methodValue = invokeMethod(telephonyClassName, parameterValue, methodname, SIM_VARINT);
											if (!TextUtils.isEmpty(methodValue)) {
												return methodValue;
											}
										}
									} catch (Exception e) {
										FDL.e(TAG, "Exception", e);
									}
								} else if (parameterType[0].equals(long.class)) {
									try {
										SIM_VARINT = name.substring(methodname.length(), name.length());
										// The long branch passes over only the Name and
										// ForSubscription forms; the int slot value is widened to
										// long for the call.
										if (!name.equalsIgnoreCase(methodname + "Name") 
												&& !name.equalsIgnoreCase(methodname + FOR_SUBSCRIPTION_VARIENT)) {
											methodValue = invokeLongMethod(telephonyClassName, parameterValue, methodname, SIM_VARINT);
											if (!TextUtils.isEmpty(methodValue)) {
												return methodValue;
											}
										}
									} catch (Exception e) {
										FDL.e(TAG, "Exception", e);
									}

								}
							}
						}
					}
				}

			} catch (ClassNotFoundException e) {
				FDL.d(TAG, "ClassNotFoundException: " + className);
			} catch (Exception e) {
				FDL.e(TAG, "Exception", e);
			}
			return methodValue;
		}

		/**
		 * Reports whether the class declares a String-returning method that takes at least one
		 * parameter and whose name contains methodname. Any match sets telephonyClassName to
		 * className; a match whose first parameter is int also records the name's tail in
		 * SIM_VARINT and ends the scan, while other matches let it go on looking for an int-taking
		 * one.
		 */
		public boolean isMethodExists(String className, String methodname) {

			boolean flag = false;
			try {
				Class<?> demoClass = Class.forName(className);
				Method[] demoClassMethods = demoClass.getDeclaredMethods();

				for (int count = demoClassMethods.length - 1; count >= 0; count--) {
					// fetching all String type return methods
					if (demoClassMethods[count].getReturnType().equals(String.class)) {
						String name = demoClassMethods[count].getName();
						if (name.contains(methodname)) {
							// searching method which takes one parameter
							Class<?> parameterType[] = demoClassMethods[count].getParameterTypes();
							if (parameterType.length > 0) {
								if (!parameterType[0].equals(int.class)) {
									flag = true;
									telephonyClassName = className;
								} else {
									SIM_VARINT = name.substring(methodname.length(), name.length());
									flag = true;
									telephonyClassName = className;
									break;
								}
							}
						}
					}
				}
			} catch (ClassNotFoundException e) {
				FDL.d(TAG, "ClassNotFoundException: " + className);
			} catch (Exception e) {
				FDL.e(TAG, "Exception", e);
			}
			return flag;
		}

		/**
		 * To fetch all the Imeis of all the slots.
		 * @return 	imei list.
		 */
		
		@SuppressLint("MissingPermission")
		public ArrayList<String> getImeiList() {
			// Without READ_PHONE_STATE an empty list is returned and the IMEI fields stay as they
			// were. Otherwise both IMEIs are re-read into IMEI_1 and IMEI_2; the list holds only
			// the non-empty ones, slot 1 first, so its size is 0, 1 or 2.
			ArrayList<String> imeiList = new ArrayList<String>();
			java.lang.String permission = Manifest.permission.READ_PHONE_STATE;
			boolean isPermissionGranted = permissionsUtility.isPermissionGranted(mContext, permission);
			if (!isPermissionGranted) {
				return imeiList;
			}
			try {
				String methodName = m_IMEI;
				// calling IMEI method for each slot
				IMEI_1 = invokeMethod(telephonyClassName, slotNumber_1, methodName, SIM_VARINT);
				if (TextUtils.isEmpty(IMEI_1)) {
					IMEI_1 = getMethodValue(telephonyClassName, methodName, slotNumber_1);
				}
				if (IMEI_1 != null && !IMEI_1.equalsIgnoreCase(commonStrings.EMPTY)) {
					methodName = m_IMEI;
				} else {
					IMEI_1 = telephony.getDeviceId();
				}
				IMEI_2 = invokeMethod(telephonyClassName, slotNumber_2, methodName, SIM_VARINT);
				if (TextUtils.isEmpty(IMEI_2)) {
					IMEI_2 = getMethodValue(telephonyClassName, methodName, slotNumber_2);
				}
			} catch (Exception e) {
				FDL.e(TAG, "Exception", e);
			}
			if (!TextUtils.isEmpty(IMEI_1)) {
				imeiList.add(IMEI_1);
			}
			if (!TextUtils.isEmpty(IMEI_2)) {
				imeiList.add(IMEI_2);
			}
			return imeiList;
		}

		@SuppressLint("MissingPermission")
		public void getDefaultSIMInfo() {

			try {
				java.lang.String permission = Manifest.permission.READ_PHONE_STATE;
				boolean isPermissionGranted = permissionsUtility.isPermissionGranted(mContext, permission);
				if (!isPermissionGranted) {
					return;
				}
				telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				// The default subscription's IMSI decides which slot is refreshed from the plain
				// TelephonyManager.
				String defaultIMSI = telephony.getSubscriberId();

				// If slot 1 holds an IMSI other than the default, slot 2 is refreshed only when it
				// is active and holds the default; if slot 1 is empty or holds the default, slot 1
				// is refreshed. Example: IMSI_1 A, IMSI_2 B and default B refreshes slot 2 only.
				if (!TextUtils.isEmpty(IMSI_1) && !IMSI_1.equalsIgnoreCase(defaultIMSI)) {
					if (isSecondSimActive() && IMSI_2.equalsIgnoreCase(defaultIMSI)) {
						IMEI_2 = telephony.getDeviceId();
						isRoaming_2 = telephony.isNetworkRoaming();
						SIM_OPERATOR_CODE_2 = telephony.getSimOperator();
						SIM_OPERATOR_NAME_2 = telephony.getSimOperatorName();
						NETWORK_OPERATOR_CODE_2 = telephony.getNetworkOperator();
						NETWORK_OPERATOR_NAME_2 = telephony.getNetworkOperatorName();
						NETWORK_TYPE_2 = NetworkUtil.getNetworkTypeString(telephony.getNetworkType());
					}
				} else {
					IMEI_1 = telephony.getDeviceId();
					isRoaming_1 = telephony.isNetworkRoaming();
					SIM_OPERATOR_CODE_1 = telephony.getSimOperator();
					SIM_OPERATOR_NAME_1 = telephony.getSimOperatorName();
					NETWORK_OPERATOR_CODE_1 = telephony.getNetworkOperator();
					NETWORK_OPERATOR_NAME_1 = telephony.getNetworkOperatorName();
					NETWORK_TYPE_1 = NetworkUtil.getNetworkTypeString(telephony.getNetworkType());
				}

				int[] simcode1 = getNETWORK_OPERATOR_CODE(0);
				int[] simcode2 = getNETWORK_OPERATOR_CODE(1);

				// When both slots resolve to the same pair, e.g. {310, 260} each or {-1, -1} each,
				// the network codes are replaced by each slot's SIM operator code.
				if (simcode1[0] == simcode2[0] && simcode1[1] == simcode2[1]) {
					NETWORK_OPERATOR_CODE_1 = SIM_OPERATOR_CODE_1;
					NETWORK_OPERATOR_CODE_2 = SIM_OPERATOR_CODE_2;
				}

			} catch (Exception e) {
				FDL.e(TAG, "Exception", e);
			}
		}

		/**
		 * This Method method will fetch all values from The CLASS, METHOD and
		 * SLOT details
		 */
		@SuppressLint("MissingPermission")
		public void gettingAllMethodValues() {
			try {
				java.lang.String permission = Manifest.permission.READ_PHONE_STATE;
				// Without READ_PHONE_STATE nothing is read and every per-slot field stays unset.
				boolean isPermissionGranted = permissionsUtility.isPermissionGranted(mContext, permission);
				if (!isPermissionGranted) {
					return;
				}

				String methodName = commonStrings.EMPTY;
				// calling IMEI method for each slot
				methodName = m_IMEI;
				// IMEIs follow the same chain as getImeiList: suffix call, name scan, then for
				// slot 1 only the default device id.
				IMEI_1 = invokeMethod(telephonyClassName, slotNumber_1, methodName, SIM_VARINT);
				if (TextUtils.isEmpty(IMEI_1)) {
					IMEI_1 = getMethodValue(telephonyClassName, methodName, slotNumber_1);
				}
				if (IMEI_1 != null && !IMEI_1.equalsIgnoreCase(commonStrings.EMPTY))
					methodName = m_IMEI;
				else
				// if value returns null then using default value will be the
				// safest called
					IMEI_1 = telephony.getDeviceId();

				IMEI_2 = invokeMethod(telephonyClassName, slotNumber_2, methodName, SIM_VARINT);
				if (TextUtils.isEmpty(IMEI_2)) {
					IMEI_2 = getMethodValue(telephonyClassName, methodName, slotNumber_2);
				}
				// Phone types come only through invokeMethod; getPhoneType parses them later.
				PHONE_TYPE_1 = invokeMethod(telephonyClassName, slotNumber_1, m_PHONE_TYPE, SIM_VARINT);
				PHONE_TYPE_2 = invokeMethod(telephonyClassName, slotNumber_2, m_PHONE_TYPE, SIM_VARINT);
				// All IMSI, operator and network reads are skipped when the default SIM state is
				// absent, so those fields stay unset.
				if (telephony.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
					methodName = m_SIM_SUBSCRIBER;
					IMSI_1 = invokeMethod(telephonyClassName, slotNumber_1, methodName, SIM_VARINT);
					if (TextUtils.isEmpty(IMSI_1)) {
						IMSI_1 = getMethodValue(telephonyClassName, methodName, slotNumber_1);
					}

					if (IMSI_1 != null && !IMSI_1.equalsIgnoreCase(commonStrings.EMPTY)) {
						methodName = m_SIM_SUBSCRIBER;
					} else {
						// if value returns null then using default value will be the
						// safest called
						IMSI_1 = telephony.getSubscriberId();
					}

					// Slot 2 also probes the slot value one past slotNumber_2 when its own value
					// gives nothing.
					IMSI_2 = invokeMethod(telephonyClassName, slotNumber_2, methodName, SIM_VARINT);
					if (TextUtils.isEmpty(IMSI_2)) {
						IMSI_2 = getMethodValue(telephonyClassName, methodName, slotNumber_2);
						if (TextUtils.isEmpty(IMSI_2)) {
							IMSI_2 = getMethodValue(telephonyClassName, methodName, slotNumber_2 + 1);
						}
					}
					// we need different value of imsi_1 and imsi_2, value should
					// not be same for both
					// code is made to make both value different
					if (!TextUtils.isEmpty(IMSI_2) && !TextUtils.isEmpty(IMSI_1) && IMSI_1.equalsIgnoreCase(IMSI_2)) {
						// Matching IMSIs mean both reads reached the same SIM, so slot 1 is
						// cleared to trigger the shift below.
						IMSI_1 = commonStrings.EMPTY;
					}
					if (IMSI_1 != null && IMSI_2 != null && IMSI_1.equalsIgnoreCase(commonStrings.EMPTY)) {
						// With slot 1 cleared, the next slot value is probed. Example: values 0
						// and 1 both return IMSI A, so IMSI_1 is cleared; if value 2 returns B,
						// slot 1 takes A on value 1 and slot 2 takes B on value 2, and preferences
						// get slot names ONE and TWO. If value 2 returns nothing, both slots hold
						// A and isSecondSimActive reports false.
						String nextImsi = getMethodValue(telephonyClassName, methodName, slotNumber_2 + 1);
						// Now swapping sim cards and values
						if (!TextUtils.isEmpty(nextImsi)) {
							MeterSdkParams.getInstance().putStringPref(mContext, "sim_slot_name_1", ONE);
							MeterSdkParams.getInstance().putStringPref(mContext, "sim_slot_name_2", TWO);

							IMSI_1 = IMSI_2;
							IMSI_2 = nextImsi;

							slotNumber_1 = slotNumber_2;
							slotNumber_2 = slotNumber_2 + 1;
						} else {
							IMSI_1 = IMSI_2;
						}
					}
					// setting simoperatorname
					SIM_OPERATOR_NAME_1 = getMethodValue(telephonyClassName, m_SIM_OPERATOR_NAME, SLOT_INDEX_1);
					SIM_OPERATOR_NAME_2 = getMethodValue(telephonyClassName, m_SIM_OPERATOR_NAME, SLOT_INDEX_2);
					SIM_OPERATOR_NAME_2 = getMethodValue(telephonyClassName, m_SIM_OPERATOR_NAME, SLOT_INDEX_2);
					if (TextUtils.isEmpty(SIM_OPERATOR_NAME_1)) {
						SIM_OPERATOR_NAME_1 = invokeMethod(telephonyClassName, slotNumber_1, m_SIM_OPERATOR_NAME, SIM_VARINT);
					}
					if (TextUtils.isEmpty(SIM_OPERATOR_NAME_1)) {
						SIM_OPERATOR_NAME_1 = getMethodValue(telephonyClassName, m_SIM_OPERATOR_NAME, slotNumber_1);
					}
					if (TextUtils.isEmpty(SIM_OPERATOR_NAME_2)) {
						SIM_OPERATOR_NAME_2 = invokeMethod(telephonyClassName, slotNumber_2, m_SIM_OPERATOR_NAME, SIM_VARINT);
					}
					if (TextUtils.isEmpty(SIM_OPERATOR_NAME_2)) {
						SIM_OPERATOR_NAME_2 = getMethodValue(telephonyClassName, m_SIM_OPERATOR_NAME, slotNumber_2);
					}
					// setting simOperatorCode
					SIM_OPERATOR_CODE_1 = invokeMethod(telephonyClassName, slotNumber_1, m_SIM_OPERATOR_CODE_NUM, SIM_VARINT);
					SIM_OPERATOR_CODE_2 = invokeMethod(telephonyClassName, slotNumber_2, m_SIM_OPERATOR_CODE_NUM, SIM_VARINT);

					if (TextUtils.isEmpty(SIM_OPERATOR_CODE_1)) {
						SIM_OPERATOR_CODE_1 = invokeMethod(telephonyClassName, slotNumber_1, m_SIM_OPERATOR_CODE, SIM_VARINT);
					}
					if (TextUtils.isEmpty(SIM_OPERATOR_CODE_1)) {
						SIM_OPERATOR_CODE_1 = getMethodValue(telephonyClassName, m_SIM_OPERATOR_CODE, slotNumber_1);
					}
					if (TextUtils.isEmpty(SIM_OPERATOR_CODE_2)) {
						SIM_OPERATOR_CODE_2 = invokeMethod(telephonyClassName, slotNumber_2, m_SIM_OPERATOR_CODE, SIM_VARINT);
					}

					// setting networkName and networkCode
					NETWORK_OPERATOR_NAME_1 = getMethodValue(telephonyClassName, m_NETWORK_OPERATOR, SLOT_INDEX_1);
					NETWORK_OPERATOR_NAME_2 = getMethodValue(telephonyClassName, m_NETWORK_OPERATOR, SLOT_INDEX_2);

					if (TextUtils.isEmpty(NETWORK_OPERATOR_NAME_1))
						NETWORK_OPERATOR_NAME_1 = invokeMethod(telephonyClassName, slotNumber_1, m_NETWORK_OPERATOR, SIM_VARINT);
					if (TextUtils.isEmpty(NETWORK_OPERATOR_NAME_1))
						NETWORK_OPERATOR_NAME_1 = getMethodValue(telephonyClassName, m_NETWORK_OPERATOR, slotNumber_1);
					if (TextUtils.isEmpty(NETWORK_OPERATOR_NAME_2))
						NETWORK_OPERATOR_NAME_2 = invokeMethod(telephonyClassName, slotNumber_2, m_NETWORK_OPERATOR, SIM_VARINT);
					if (TextUtils.isEmpty(NETWORK_OPERATOR_NAME_2))
						NETWORK_OPERATOR_NAME_2 = getMethodValue(telephonyClassName, m_NETWORK_OPERATOR, slotNumber_2);

					if (NETWORK_OPERATOR_NAME_1.equalsIgnoreCase(commonStrings.EMPTY))
						NETWORK_OPERATOR_NAME_1 = invokeMethod(telephonyClassName, slotNumber_1, m_NETWORK_OPERATOR, SIM_VARINT);
					if (NETWORK_OPERATOR_NAME_2.equalsIgnoreCase(commonStrings.EMPTY))
						NETWORK_OPERATOR_NAME_2 = invokeMethod(telephonyClassName, slotNumber_2, m_NETWORK_OPERATOR, SIM_VARINT);

					if (TextUtils.isEmpty(NETWORK_OPERATOR_NAME_1))
						NETWORK_OPERATOR_NAME_1 = getMethodValue(telephonyClassName, m_NETWORK_OPERATOR, slotNumber_1);
					if (TextUtils.isEmpty(NETWORK_OPERATOR_NAME_2))
						NETWORK_OPERATOR_NAME_2 = getMethodValue(telephonyClassName, m_NETWORK_OPERATOR, slotNumber_2);

					// Network operator codes use the same cascade as the names;
					// getNETWORK_OPERATOR_CODE later falls back to the SIM code when these stay
					// empty.
					NETWORK_OPERATOR_CODE_1 = getMethodValue(telephonyClassName, m_NETWORK_OPERATOR_CODE, SLOT_INDEX_1);
					NETWORK_OPERATOR_CODE_2 = getMethodValue(telephonyClassName, m_NETWORK_OPERATOR_CODE, SLOT_INDEX_2);

					if (TextUtils.isEmpty(NETWORK_OPERATOR_CODE_1))
						NETWORK_OPERATOR_CODE_1 = invokeMethod(telephonyClassName, slotNumber_1, m_NETWORK_OPERATOR_CODE, SIM_VARINT);
					if (TextUtils.isEmpty(NETWORK_OPERATOR_CODE_1))
						NETWORK_OPERATOR_CODE_1 = getMethodValue(telephonyClassName, m_NETWORK_OPERATOR_CODE, slotNumber_1);

					if (TextUtils.isEmpty(NETWORK_OPERATOR_CODE_2))
						NETWORK_OPERATOR_CODE_2 = invokeMethod(telephonyClassName, slotNumber_2, m_NETWORK_OPERATOR_CODE, SIM_VARINT);
					if (TextUtils.isEmpty(NETWORK_OPERATOR_CODE_2))
						NETWORK_OPERATOR_CODE_2 = getMethodValue(telephonyClassName, m_NETWORK_OPERATOR_CODE, slotNumber_2);

					// checking for both simserial number not be same (means both sim can't have same serial number)
					if (getSimSerialNumber(slotNumber_1).equalsIgnoreCase(getSimSerialNumber(slotNumber_2))) {
						getSimSerialNumber(slotNumber_2 + 1);
					}

					// Fills network type, roaming, data state and cell location using the slot
					// values settled above, including any shift.
					getCurrentData();

					// For slot 1 only, a missing or UNKNOWN network name or code falls back to the
					// default TelephonyManager's SIM operator values.
					if (NETWORK_OPERATOR_NAME_1 == null ||
							NETWORK_OPERATOR_NAME_1.equalsIgnoreCase(commonStrings.EMPTY)
							|| NETWORK_OPERATOR_NAME_1.equalsIgnoreCase(UNKNOWN))
						NETWORK_OPERATOR_NAME_1 = telephony.getSimOperatorName();
					if (NETWORK_OPERATOR_CODE_1 == null ||
							NETWORK_OPERATOR_CODE_1.equalsIgnoreCase(commonStrings.EMPTY) || NETWORK_OPERATOR_CODE_1.equalsIgnoreCase(UNKNOWN))
						NETWORK_OPERATOR_CODE_1 = telephony.getSimOperator();
					if (TextUtils.isEmpty(m_IS_ROAMING))
						isRoaming_1 = telephony.isNetworkRoaming();
				}
			} catch (Exception e) {
				FDL.e(TAG, "Exception", e);
			}
		}

		/**
		 * Tries the subscriber ID first, through the suffix call and then a name scan, and scans
		 * for getSimSerialNumber only when that is empty; returns the empty string when every step
		 * fails.
		 */
		public String getSimSerialNumber(int mSimSlotNumber) {
			String No = invokeMethod(telephonyClassName, mSimSlotNumber, m_SIM_SUBSCRIBER, SIM_VARINT);
			if (TextUtils.isEmpty(No)) {
				No = getMethodValue(telephonyClassName, m_SIM_SUBSCRIBER, mSimSlotNumber);
				if (TextUtils.isEmpty(No)) {
					No = getMethodValue(telephonyClassName, m_SIM_SERIAL, mSimSlotNumber);
				}
				if (TextUtils.isEmpty(No)) {
					No = getMethodValue(telephonyClassName, m_SIM_SERIAL, mSimSlotNumber);
				}
			}
			return No;
		}

		private void getCurrentData() {
			try {
				// Refetches the system service, then reads only when the default SIM state is not
				// absent; otherwise the earlier values remain.
				telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				// if no SIM is present then the network type cannot be
				// retrieved
				if (telephony.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {

					NETWORK_TYPE_1 = getNetworkType(SLOT_INDEX_1);
					NETWORK_TYPE_2 = getNetworkType(SLOT_INDEX_2);

					// Only slot 1 falls back to the default TelephonyManager's network type when
					// its own read is empty or UNKNOWN.
					if (NETWORK_TYPE_1 == null || NETWORK_TYPE_1.equalsIgnoreCase(commonStrings.EMPTY) || NETWORK_TYPE_1.equalsIgnoreCase(UNKNOWN))
						NETWORK_TYPE_1 = NetworkUtil.getNetworkTypeString(telephony.getNetworkType());
					// Slot 1 roaming is true when either the reflected call or the default
					// TelephonyManager reports it; slot 2 relies on the reflected call alone,
					// which yields false when it finds nothing.
					isRoaming_1 = invokeMethodboolean(telephonyClassName, slotNumber_1, m_IS_ROAMING, SIM_VARINT);
					// if the first slot gives no roaming value, use the
					// default roaming state
					if (!isRoaming_1) {
						isRoaming_1 = telephony.isNetworkRoaming();
					}

					isRoaming_2 = invokeMethodboolean(telephonyClassName, slotNumber_2, m_IS_ROAMING, SIM_VARINT);
					// Data-state results are kept as the raw string returned by the reflected
					// call.
					isGPRS_1 = invokeMethod(telephonyClassName, slotNumber_1, m_DATA_STATE, SIM_VARINT);
					isGPRS_2 = invokeMethod(telephonyClassName, slotNumber_2, m_DATA_STATE, SIM_VARINT);

					CELL_LOC_1 = getCellLocation(slotNumber_1);
					CELL_LOC_2 = getCellLocation(slotNumber_2);

				}
			} catch (Exception e) {
				FDL.e(TAG, "Exception", e);
			}
		}

		/**
		 * This method will return the network type name of the given slot.
		 * 
		 * @param simSlotNumber
		 *            - slot number
		 * @return NETWORK_TYPE, or UNKNOWN if none was found
		 */
		public String getNetworkType(int simSlotNumber) {
			String networkType = null;
			try {

				// Tries, in order, the suffix call for the type name with the detected slot value,
				// then the type method by the logical index on a new instance of
				// telephonyClassName, then the same on the system TelephonyManager object.
				if (simSlotNumber == SLOT_INDEX_1) {
					networkType = invokeMethod(telephonyClassName, slotNumber_1, m_NETWORK_TYPE_NAME, SIM_VARINT);
				} else {
					networkType = invokeMethod(telephonyClassName, slotNumber_2, m_NETWORK_TYPE_NAME, SIM_VARINT);
				}
				if (Utility.isEmpty(networkType)) {
					try {
						networkType = getDeviceIdBySlot(m_NETWORK_TYPE_GEMINI, simSlotNumber);
					} catch (Exception e) {
						FDL.e(TAG, "Exception", e);
					}
					if (Utility.isEmpty(networkType)) {
						try {
							networkType = getDeviceIdBySlotOld(m_NETWORK_TYPE_GEMINI, simSlotNumber);
						} catch (Exception e) {
							FDL.e(TAG, "Exception", e);
						}
					}
				}

				// Numeric results are treated as type codes and converted through NetworkUtil; for
				// logical slot 0 a non-empty conversion is replaced by the default
				// TelephonyManager's current type. A non-numeric string makes parseInt throw,
				// which is caught and leaves the string as read, and "GPRS" passes through
				// unchanged.
				if (!Utility.isEmpty(networkType) && networkType.compareTo(GPRS) != 0) {
					try {
						networkType = NetworkUtil.getNetworkTypeString(Integer.parseInt(networkType));
						if (simSlotNumber == 0) {
							if (!Utility.isEmpty(networkType)) {
								networkType =  NetworkUtil.getNetworkTypeString(telephony.getNetworkType());
							}
						}
					} catch (NumberFormatException e) {
						FDL.e(TAG, "Exception", e);
					}
				}

			} catch (Exception e) {
				FDL.e(TAG, "Exception", e);
			}
			// A null result becomes UNKNOWN, which getCurrentData treats as missing for slot 1.
			return networkType == null ? UNKNOWN : networkType;
		}

		/**
		 * Cell location lookup is not performed; always returns { -1, -1 }.
		 * 
		 * @param simSlotNumber
		 *            - slot number
		 */

		@SuppressLint("MissingPermission")
		public int[] getCellLocation(int simSlotNumber) {

			int[] cellLoc = { -1, -1 };
			return cellLoc;
		}

		/**
		 * Reflects on the platform TelephonyManager whatever className says, with className used
		 * only in the log, building it through its first declared constructor with no arguments.
		 * Tries methodName+ForPhone(int), then methodName+suffix(int); if lookup or call fails and
		 * value is 0, the no-argument methodName is called. Returns the result's toString, or the
		 * empty string.
		 */
		public String invokeOldMethod(String className, int value, String methodName, String suffix) {
			String result = commonStrings.EMPTY;
			Method method;
			Class<?> demoClass;
			Object obj;
			try {
				demoClass = Class.forName(ANDROID_TELEPHONY_TELEPHONY_MANAGER);
				Constructor<?>[] cons = demoClass.getDeclaredConstructors();
				cons[0].getName();
				cons[0].setAccessible(true);
				obj = cons[0].newInstance();

				Object retobj;
				try {
					try {
						method = demoClass.getMethod(methodName + FOR_PHONE_VARIENT, new Class[] { int.class });
					} catch (NoSuchMethodException e) {
						method = demoClass.getMethod(methodName + suffix, new Class[] { int.class });
					}
					retobj = method.invoke(obj, value);
					if (retobj != null) {
						result = retobj.toString();
					}
				} catch (Exception e) {
					FDL.w(TAG, "Exception", e);
					if (value == 0) {
						try {
							method = demoClass.getMethod(methodName);
							retobj = method.invoke(obj);
							if (retobj != null) {
								result = retobj.toString();
							}
						} catch (Exception e1) {
							FDL.e(TAG, "Exception", e1);
						}
					}
				}
			} catch (ClassNotFoundException e) {
				FDL.d(TAG, "ClassNotFoundException: " + className);
			} catch (Exception e) {
				FDL.e(TAG, "Exception", e);
			}

			return result;
		}

		/**
		 * Reflects on telephonyClassName rather than className and tries only
		 * methodName+suffix(int); on failure the first logical slot falls back to the no-argument
		 * method. The result's text goes through Boolean.parseBoolean, so anything but "true" in
		 * any case gives false, as does a missing method; class or constructor failures retry
		 * through invokeOldMethod.
		 */
		private boolean invokeMethodboolean(String className, int value, String methodName, String suffix) {
			boolean result = false;
			Class<?> demoClass;
			Object obj;
			try {
				demoClass = Class.forName(telephonyClassName);
				Constructor<?>[] cons = demoClass.getDeclaredConstructors();
				cons[0].getName();
				cons[0].setAccessible(true);
				obj = cons[0].newInstance();

				Object retobj;
				try {
					retobj = demoClass.getMethod(methodName + suffix, new Class[] { int.class }).invoke(obj, value);
				} catch (Exception e) {
					FDL.w(TAG, "Exception", e);
					retobj = null;
					if (value == SLOT_INDEX_1) {
						try {
							retobj = demoClass.getMethod(methodName).invoke(obj);
						} catch (Exception e1) {
							FDL.e(TAG, "Exception", e1);
						}
					}
				}

				if (retobj != null) {
					result = Boolean.parseBoolean(retobj.toString());
				}

			} catch (ClassNotFoundException e) {
				FDL.d(TAG, "ClassNotFoundException: " + className);
				result = Boolean.parseBoolean(invokeOldMethod(className, value, methodName, suffix));
			} catch (Exception e) {
				FDL.w(TAG, "Exception", e);
				result = Boolean.parseBoolean(invokeOldMethod(className, value, methodName, suffix));
			}

			return result;
		}

		/**
		 * This method will check if class is exists in android system or not
		 * 
		 * @param className
		 */
		public boolean isTelephonyClassExists(String className) {
			boolean flag = false;
			try {
				Class.forName(className);
				flag = true;
			} catch (ClassNotFoundException e) {
				FDL.d(TAG, "ClassNotFoundException: " + className);
			} catch (Exception e) {
				FDL.e(TAG, "Exception", e);
			}
			return flag;
		}

		/**
		 * This method will store the names of the SIM slot fields declared in
		 * the given telephony class
		 * 
		 * @param className
		 *            telephony class
		 */
		public void getValidSlotFields(String className) {
			// Scans all declared int fields, including private and instance ones; a name
			// containing SLOT or slot goes to slot 1 if it contains "1", else to slot 2 if it
			// contains "2", else is matched against the text of the current slot values. Later
			// fields overwrite earlier ones, and SLOT_12 goes to slot 1 because the "1" test comes
			// first.
			try {
				Class<?> TelephonyProfileClass = Class.forName(className);
				CommonSeps sep = CommonSeps.getInstance();

				Field fields[] = TelephonyProfileClass.getDeclaredFields();
				int field_count = fields.length;
				for (int j = 0; j < field_count; j++) {

					/** Fetch SLOT details from Class ClassName **/
					String fieldname = fields[j].getName();
					if (fields[j].getType().equals(int.class)) {
						String name = fields[j].getName();
						if (name.contains("SLOT") || name.contains("slot")) {
							if (name.contains("1")) {
								slotName_1 = name;
							} else if (name.contains("2")) {
								slotName_2 = name;
							} else if (name.contains(commonStrings.EMPTY + slotNumber_1)) {
								slotName_1 = name;
							} else if (name.contains(commonStrings.EMPTY + slotNumber_2)) {
								slotName_2 = name;
							}
						}
					}
				}
			} catch (ClassNotFoundException e) {
				FDL.d(TAG, "ClassNotFoundException: " + className);
			} catch (Exception e) {
				FDL.e(TAG, "Exception", e);
			}
		}

		/**
		 * Method will fetch valid slot number/value for slot1 slot2
		 * 
		 * @param className
		 */
		public void getSlotNumber(String className) {

			// Reads the two named fields as static ints; getField finds only public fields, and a
			// non-static field makes get(null) throw. Any failure, including a missing second name
			// after the first was read, resets both values to 0 and 1, so the pair is set together
			// or not at all.
			try {
				Class<?> demoClass = Class.forName(className);
				/** Verifying the slot_name and fetching valid slot numbers */
				if (slotName_1 == null) {
					handleSlotDetectionFailure();
					return;
				}
				Field field = demoClass.getField(slotName_1);
				if (field == null) {
					handleSlotDetectionFailure();
					return;
				}
				field.setAccessible(true);
				slotNumber_1 = (int) field.get(null);
				if (slotName_2 == null) {
					handleSlotDetectionFailure();
					return;
				}
				Field field1 = demoClass.getField(slotName_2);
				if (field1 != null) {
					field1.setAccessible(true);
					slotNumber_2 = (int) field1.get(null);
				} else {
					handleSlotDetectionFailure();
				}
			} catch (ClassNotFoundException e) {
				FDL.d(TAG, "ClassNotFoundException: " + className);
				handleSlotDetectionFailure();
			} catch (NoSuchFieldException e) {
				StringBuilder buffer = new StringBuilder();
				FDL.d(TAG, buffer.append("NoSuchFieldException: ").append(slotName_1).toString());
				buffer.delete(0, buffer.length());
				FDL.d(TAG, buffer.append("NoSuchFieldException: ").append(slotName_2).toString());
				handleSlotDetectionFailure();
			} catch (Exception e) {
				FDL.e(TAG, "Exception", e);
				handleSlotDetectionFailure();
			}
		}

		/**
		 * Restores the same values as the field initializers, matching the logical indices.
		 */
		private void handleSlotDetectionFailure() {
			slotNumber_1 = 0;
			slotNumber_2 = 1;
		}

		/**
		 * Calls a slot-taking method on a new instance of className built from its first declared
		 * constructor with no arguments. Lookup order, each taking int: methodName+ForPhone,
		 * methodName+suffix, methodName; with suffix "Ext", getDeviceId tries getDeviceIdForPhone,
		 * getDeviceIdExt, getDeviceId. If lookup or call fails and value is 0, the no-argument
		 * methodName is called. When loading the class or building the instance fails,
		 * invokeOldMethod retries on the platform TelephonyManager; otherwise returns the result's
		 * toString or the empty string.
		 */
		private String invokeMethod(String className, int value, String methodName, String suffix) {
			String result = commonStrings.EMPTY;
			Method method;
			Class<?> demoClass;
			Object obj;
			try {
				demoClass = Class.forName(className);
				Constructor<?>[] cons = demoClass.getDeclaredConstructors();
				cons[0].getName();
				cons[0].setAccessible(true);
				obj = cons[0].newInstance();

				Object retobj = null;
				try {
					try {
						try {
							method = demoClass.getMethod(methodName + FOR_PHONE_VARIENT, new Class[] { int.class });
						} catch (NoSuchMethodException e) {
							try {
								method = demoClass.getMethod(methodName + suffix, new Class[] { int.class });
							} catch (NoSuchMethodException e1) {
								try {
									method = demoClass.getMethod(methodName, new Class[] { int.class });
								} catch (NoSuchMethodException e2) {
									FDL.w(TAG, "Exception", e);
									method = null;
								}
							}
						}
					} catch (Exception e) {
						FDL.w(TAG, "Exception", e);
						method = null;
					}
					if (method == null) {
						try {
							method = demoClass.getMethod(methodName + suffix, new Class[] { int.class });
						} catch (NoSuchMethodException e) {
							FDL.w(TAG, "Exception", e);
						}
					}
					if (method != null) {
						retobj = method.invoke(obj, value);
					}
				} catch (Exception e) {
					FDL.w(TAG, "Exception", e);
					if (value == 0) {
						try {
							method = demoClass.getMethod(methodName);
							if (method != null) {
								retobj = method.invoke(obj);
							}
						} catch (Exception e1) {
							FDL.e(TAG, "Exception", e1);
						}
					}
				}
				if (retobj != null) {
					result = retobj.toString();
				}
			} catch (ClassNotFoundException e) {
				FDL.d(TAG, "ClassNotFoundException: " + className);
				result = invokeOldMethod(className, value, methodName, suffix);
			} catch (Exception e) {
				FDL.w(TAG, "Exception", e);
				result = invokeOldMethod(className, value, methodName, suffix);
			}
			return result;
		}

		/**
		 * Same lookup order as invokeMethod with long parameters, the int slot value widened;
		 * failures return the empty string with no retry through invokeOldMethod.
		 */
		private String invokeLongMethod(String className, long value, String methodName, String suffix) {
			String result = commonStrings.EMPTY;
			Method method;
			Class<?> demoClass;
			Object obj;
			try {
				demoClass = Class.forName(className);
				Constructor<?>[] cons = demoClass.getDeclaredConstructors();
				cons[0].getName();
				cons[0].setAccessible(true);
				obj = cons[0].newInstance();

				Object retobj = null;
				try {
					try {
						method = demoClass.getMethod(methodName + FOR_PHONE_VARIENT, new Class[] { long.class });
					} catch (NoSuchMethodException e) {
						try {
							method = demoClass.getMethod(methodName + suffix, new Class[] { long.class });
						} catch (NoSuchMethodException e1) {
							try {
								method = demoClass.getMethod(methodName, new Class[] { long.class });
							} catch (NoSuchMethodException e2) {
								FDL.w(TAG, "Exception", e);
								method = null;
							}
						}
					}
					if (method != null) {
						retobj = method.invoke(obj, value);
					}
				} catch (Exception e) {
					FDL.w(TAG, "Exception", e);
					if (value == 0) {
						try {
							method = demoClass.getMethod(methodName);
							if (method != null) {
								retobj = method.invoke(obj);
							}
						} catch (Exception e1) {
							FDL.e(TAG, "Exception", e1);
						}
					}
				}
				if (retobj != null) {
					result = retobj.toString();
				}

			} catch (ClassNotFoundException e) {
				FDL.d(TAG, "ClassNotFoundException: " + className);
			} catch (Exception e) {
				FDL.e(TAG, "Exception", e);
			}
			return result;
		}

		/**
		 * Calls v_commandName+ForPhone(int), else v_commandName(int), on a new instance of
		 * telephonyClassName; returns null rather than the empty string when no method is found or
		 * any step fails, which getNetworkType's emptiness check covers.
		 */
		public String getDeviceIdBySlot(String v_commandName, int simSlotNumber) {

			String deviceId = null;
			try {
				Class<?> demoClass = Class.forName(telephonyClassName);
				Constructor<?>[] cons = demoClass.getDeclaredConstructors();
				cons[0].getName();
				cons[0].setAccessible(true);
				Object obj = cons[0].newInstance();

				Method method = null;
				try {
					method = demoClass.getMethod(v_commandName + FOR_PHONE_VARIENT, new Class[] { int.class });
				} catch (NoSuchMethodException e) {
					try {
						method = demoClass.getMethod(v_commandName, new Class[] { int.class });
					} catch (NoSuchMethodException e1) {
						FDL.w(TAG, "Exception", e1);
					}
				}
				if (method != null) {
					Object retobj = method.invoke(obj, simSlotNumber);
					if (retobj != null) {
						deviceId = retobj.toString();
					}
				}
			} catch (ClassNotFoundException e) {
				FDL.d(TAG, "ClassNotFoundException: " + telephonyClassName);
			} catch (Exception e) {
				FDL.e(TAG, "Exception", e);
			}
			return deviceId;

		}

		/**
		 * Same lookup as getDeviceIdBySlot, but on the runtime class of the system
		 * TelephonyManager and invoked on that service object itself, with the slot index boxed
		 * into a one-element argument array.
		 */
		public String getDeviceIdBySlotOld(String commandName, int simSlotNumber) {
			String deviceId = null;
			String classname = null;
			try {
				classname = telephony.getClass().getName();
				Class<?> telephonyClass = Class.forName(classname);
				Method method = null;
				Class<?>[] parameter = new Class[1];
				parameter[0] = int.class;

				try {
					method = telephonyClass.getMethod(commandName + FOR_PHONE_VARIENT, parameter);
				} catch (NoSuchMethodException e) {
					try {
						method = telephonyClass.getMethod(commandName, parameter);
					} catch (NoSuchMethodException e1) {
						FDL.w(TAG, "Exception", e1);
					}
				}
				if (method != null) {
					Object[] obParameter = new Object[1];
					obParameter[0] = simSlotNumber;
					Object ob_phone = method.invoke(telephony, obParameter);

					if (ob_phone != null) {
						deviceId = ob_phone.toString();
					}
				}
			} catch (ClassNotFoundException e) {
				FDL.d(TAG, "ClassNotFoundException: " + classname);
			} catch (Exception e) {
				FDL.e(TAG, "Exception", e);
			}
			return deviceId;
		}

	}
}
