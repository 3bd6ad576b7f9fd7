package com.torvetia.meter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.tdcp.TdcpSendInitMsg;

import java.util.ArrayList;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.TokenRequestListener;

/**
 * Login helper that starts TDCP init messages and maps PLV response codes to dialogs. Codes 400,
 * 503 and anything at or below -100 get up to two automatic retries per login path.
 */
public class CnCLoginHelper extends LoginHelperBase {
	private final String TAG = "NMS:CnCLoginHelper";
	/**
	 * Counts transient failures on the path without a selected mobile ID. It is reset only when
	 * the retry limit is reached.
	 */
	private int m_TDCSConnectCounter;
	/**
	 * Counts transient failures on the mobile-ID path. It follows the same reset rule as the first
	 * counter.
	 */
	private int m_TDCSConnectCounterSecond;
	private final MeterSdkParams params = MeterSdkParams.getInstance();
	private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
	private final LinkUtils linkUtils = LinkUtils.getInstance();
	private final EulaUtil eulaUtil = EulaUtil.getInstance();
	private final String PLV_ERROR = "PLV error: ";
	private final String INCORRECT_CREDENTIALS = "401. Incorrect credentials. Display retry dialog";
	private final String MAIL_VERIFICATION_NEEDED = "403. Mail verification is needed. Display mail verification dialog";
	private final String PANELIST_VALIDATION_ERROR = "405. Panelist validation error. Display dialog";
	private final String MORE_THAN_ONE_OUTSTANDING_DEVICE = "406. More than one outstanding device.";
	private final String LDAP_CONNECTION_ERROR = "LDAP connection error. Attempt = ";
	private final String NETWORK_ERROR = "Network error. Server unreachable. Attempt = ";
	private final String NOT_SYNCHED = "412. Account not Synched";
	private final String NO_OUTSTANDING_DEVICE = "428. No outstanding device";
	private final String NETWORK_ERROR_RESPONSE = "Network error. Response code = ";


	private final String prePlvBusinessUnit;

	private String postPlvBusinessUnit;

	/**
	 * Constructor for the CnCLoginHelper class.
	 * @param prePlvBusinessUnit The business unit used until a post-PLV business unit is set.
	 */
	public CnCLoginHelper(String prePlvBusinessUnit) {
		this.prePlvBusinessUnit = prePlvBusinessUnit;
	}

	/**
	 * Attempts to sign in the user with their credentials by sending a TDCP init message.
	 * Displays a progress dialog while signing in.
	 *
	 * @param context The application context.
	 * @param meterHandler The handler for meter-related operations.
	 * @param inter Interface for user interaction during the credentials request.
	 * @param panelistId Unique identifier for the panelist.
	 * @param username Username for the account.
	 * @param password Password for the account.
	 * @param signInToken Token used for signing in.
	 */
	@Override
	public void processCredentialsRequest(Context context,
			Handler meterHandler, MeterUIInteractions inter,
			String panelistId, String username, String password,
			String signInToken) {
		// Only this path stores the handler. The mobile-ID variant leaves the field unchanged.
		this.handler = meterHandler;
		inter.displayProgressDialog("SigningIn");
		TdcpSendInitMsg tdcpInitMsg = new TdcpSendInitMsg();
		tdcpInitMsg.start(context, meterHandler, username, password);
	}

	/**
	 * Handles the request for credentials using a mobile ID.
	 *
	 * @param context The application context.
	 * @param meterHandler The handler for meter-related operations.
	 * @param inter Interface for user interaction during the credentials request.
	 * @param panelistId The identifier for the panelist.
	 * @param username The username for login.
	 * @param password The password for login.
	 * @param mobileId The mobile ID used for login.
	 * @param signInToken Token for sign-in.
	 */
	@Override
	public void processCredentialsMobileIDRequest(Context context,
			Handler meterHandler, MeterUIInteractions inter,
			String panelistId, String username, String password,
			String mobileId, String signInToken) {
		inter.displayProgressDialog("SigningIn");
		TdcpSendInitMsg tdcpInitMsg = new TdcpSendInitMsg();
		tdcpInitMsg.startWithId(context, meterHandler, panelistId, username, password, mobileId);
	}

	/**
	 * Handles the EULA for the current meter session by storing the panelist ID in preferences.
	 *
	 * @param context Application context used to access the preferences.
	 * @param panelistId Unique identifier for the panelist.
	 */
	@Override
	public void handleEula(Context context, String panelistId) {
		params.putStringPref(context, "panelist_id", panelistId);
	}

	/**
	 * Retrieves the class of the sign-in activity used for authentication.
	 *
	 * @return Class object representing the sign-in activity.
	 */
	@Override
	public Class getSignInActivityClass() {
		// Index 0 of the factory's classes array must be the sign-in activity, and index 2 must be
		// the main service. Reordering that array changes what these methods return.
		return LoginHelperFactory.getInstance().classes[0];
	}

	/**
	 * Retrieves the class of the main service.
	 *
	 * @return Class object representing the main service.
	 */
	@Override
	public Class getMainServiceClass() {
		return LoginHelperFactory.getInstance().classes[2];
	}

	/**
	 * Retrieves the business unit.
	 *
	 * @return The post-PLV business unit if set, otherwise the pre-PLV one.
	 */
	@Override
	public String getBusinessUnit() {
		// Once the post-PLV value is set it wins. Setting it back to null reverts to the pre-PLV
		// value.
		return postPlvBusinessUnit != null ? postPlvBusinessUnit : prePlvBusinessUnit;
	}

	/**
	 * Sets the business unit for the CnCLoginHelper class after PLV.
	 *
	 * @param postPlvBusinessUnit The business unit to be set.
	 */
	public void setPostPlvBusinessUnit(String postPlvBusinessUnit) {
		this.postPlvBusinessUnit = postPlvBusinessUnit;
	}

	/**
	 * Handles errors that occur during the processing of a login request.
	 * It checks the response code to determine the type of error, displaying appropriate dialogs
	 * and retrying the login where applicable. Errors are logged using FDL and CrashlyticsUtil.
	 * @param context The context of the application.
	 * @param handler The handler for message processing.
	 * @param msg The message to be processed.
	 * @param inter The MeterUIInteractions object for displaying dialog boxes or UI elements.
	 * @param listener The TokenRequestListener for handling token requests.
	 * @param panelistId The panelist ID.
	 * @param responseCode The response code of the request.
	 */
	@Override
	public void handlePlvError(Context context, Handler handler, Message msg,
			MeterUIInteractions inter, TokenRequestListener listener,
			String panelistId, int responseCode) {
		if (responseCode == 401) {
			FDL.d(TAG, INCORRECT_CREDENTIALS);
			inter.displayRetryDialog();
		} else if (responseCode == 403) {
			FDL.d(TAG, MAIL_VERIFICATION_NEEDED);
			inter.displayDialog(responseCode,
					MeterAppMessageType.EMAIL_NOT_VERIFIED);
		} else if (responseCode == 405) {
			FDL.d(TAG, PANELIST_VALIDATION_ERROR);
			inter.displayMultiDialog(responseCode);
		} else if (responseCode == 406) {
			FDL.d(TAG, MORE_THAN_ONE_OUTSTANDING_DEVICE);
			// msg.obj must be a Bundle. Any other type throws ClassCastException, and null makes
			// getDeviceLink fail.
			Bundle data = (Bundle) msg.obj;
			String deviceLink = getDeviceLink(context, data);
			inter.displayErrorDialog(responseCode, deviceLink);
		} else if (responseCode == 400 || responseCode == 503
				|| responseCode <= -100) {
			// The null message and the -1 code are passed as-is to the dialog and to the crash
			// logs below.
			String mErrorMsg = null;
			int mErrorCode = -1;
			// The error dialog is shown on every transient failure, before any retry starts.
			inter.displayErrorDialog(responseCode, mErrorMsg);
			Bundle data = (Bundle) msg.obj;
			String selMobileId = data.getString("selected_mobile_id");
			String panelistId1 = data.getString("panelistid");
			// A missing "selected_mobile_id" marks the first login path. Any value at all selects
			// the mobile-ID path and its own counter.
			boolean firstTry = (selMobileId == null) ? true : false;
			if (firstTry) {
				m_TDCSConnectCounter += 1;
			} else {
				m_TDCSConnectCounterSecond += 1;
			}
			String userName = data.getString("username");
			String jwtToken = data
					.getString("jwt_token");
			// For 400 the method logs and returns here. The counter has already been increased,
			// but no retry is made and no reset happens.
			if (responseCode == 400) {
				FDL.d(TAG,
						LDAP_CONNECTION_ERROR
								+ (firstTry ? m_TDCSConnectCounter
										: m_TDCSConnectCounterSecond));
				crashlyticsUtil.log(context, TAG,
						"PLVCommandLdapError", userName,
						mErrorCode, "PLVCommandLdapErrorDomain", null,
						responseCode, plvResponses, null);
				return;
			}
			if (responseCode == 503) {
				FDL.d(TAG,
						NETWORK_ERROR
								+ (firstTry ? m_TDCSConnectCounter
										: m_TDCSConnectCounterSecond));
				crashlyticsUtil.log(context, TAG,
						"PLVServerUnreachable", userName,
						mErrorCode, "PLVCommandErrorDomain", null,
						responseCode, plvResponses, null);
			} else if (responseCode <= -100) {
				FDL.d(TAG,
						NETWORK_ERROR
								+ (firstTry ? m_TDCSConnectCounter
										: m_TDCSConnectCounterSecond));
				crashlyticsUtil.log(context, TAG,
						"PLVServerUnreachable", userName,
						mErrorCode, "PLVCommandErrorDomain", null,
						responseCode, plvResponses, null);
			}
			String password = data.getString("password");
			if (firstTry) {
				// The counter is increased before this test. On the first and second failures the
				// login is retried. On the third failure the cancel dialog is shown and the
				// counter goes back to 0.
				if (m_TDCSConnectCounter < 3) {
					LoginHelperFactory.getInstance().getLoginHelper()
							.validate(TAG, jwtToken);
					// Uses panelistId from the method argument. The mobile-ID retry below uses the
					// one read from the Bundle instead.
					processCredentials(context, handler, inter, listener,
							panelistId, userName, password, jwtToken);

				} else {
					// -106 is chosen locally and passed to the dialog. It is not a code returned
					// by the server.
					inter.displayDialog(-106,
							MeterAppMessageType.CANCELED_PANELIST_ID_ENTRY);
					m_TDCSConnectCounter = 0;
				}
			} else {
				// Same limit as the first path: retries after failures 1 and 2, then gives up on
				// the third and resets.
				if (m_TDCSConnectCounterSecond < 3) {
					processCredentialsMobileID(context, handler, inter,
							userName, password, selMobileId, panelistId1);
				} else {
					inter.displayDialog(-106,
							MeterAppMessageType.CANCELED_PANELIST_ID_ENTRY);
					m_TDCSConnectCounterSecond = 0;
				}
			}
		} else if (responseCode == 412) {
			FDL.d(TAG, NOT_SYNCHED);
			inter.displayDialog(responseCode, MeterAppMessageType.NOT_SYNCHED);
		} else if (responseCode == 424) {
			FDL.d(TAG, "424. Trying to install ODM with iOS Add device");
			Bundle data = (Bundle) msg.obj;
			String deviceLink = getDeviceLink(context, data);
			inter.displayErrorDialog(responseCode, deviceLink);
		} else if (responseCode == 428) {
			FDL.d(TAG, NO_OUTSTANDING_DEVICE);
			Bundle data = (Bundle) msg.obj;
			String deviceLink = getDeviceLink(context, data);
			inter.displayErrorDialog(responseCode, deviceLink);
		} else if (responseCode == 453) {
			FDL.d(TAG, PLV_ERROR + responseCode);
			inter.displayDialog(responseCode,
					MeterAppMessageType.NO_DATA_CONNECTION);
		} else if (responseCode == 454) {
			FDL.d(TAG, PLV_ERROR + responseCode);
			inter.displayDialog(responseCode,
					MeterAppMessageType.DOUBLE_OPT_OUT);
		} else if (responseCode == 455) {
			FDL.d(TAG, PLV_ERROR + responseCode);
			inter.displayDialog(responseCode,
					MeterAppMessageType.MAIL_DOUBLE_OPT_OUT);
		} else if (responseCode == 456) {
			FDL.d(TAG, PLV_ERROR + responseCode);
			inter.displayDialog(responseCode,
					MeterAppMessageType.NO_REGISTERED_DEVICES);
		} else if (responseCode == 457) {
			FDL.d(TAG, PLV_ERROR + responseCode);
			inter.displayDialog(responseCode,
					MeterAppMessageType.MANUAL_OPT_OUT);
		} else if (responseCode == 500) {
			FDL.d(TAG, PLV_ERROR + responseCode);
			inter.displayDialog(responseCode,
					MeterAppMessageType.SERVER_ERROR);
		} else {
			FDL.d(TAG, NETWORK_ERROR_RESPONSE
					+ responseCode);
			// Unlike the other branches, a null Bundle is tolerated here. The user name is then
			// logged as null.
			Bundle data = (Bundle) msg.obj;
			String userName = null;
			if (data != null) {
				userName = data.getString("username");
			}
			crashlyticsUtil.log(context, TAG,
					"PLVServerUnknownResponse", userName, -1,
					"PLVCommandUnknownResponseDomain", null,
					responseCode, plvResponses, null);
			// Unknown codes are never retried. The user always gets the cancel dialog with -107.
			inter.displayDialog(-107,
							MeterAppMessageType.CANCELED_PANELIST_ID_ENTRY);
		}
	}

	private String getDeviceLink(Context context, Bundle data) {
		// Only the first link is used. A missing or empty list falls back to an enrollment link
		// chosen by locale.
		ArrayList<String> deviceLinks = data.getStringArrayList("devicelink");
		String deviceLink = deviceLinks != null && !deviceLinks.isEmpty() ? deviceLinks.get(0) : null;

		if (deviceLink == null) {
			deviceLink = linkUtils.selectLink(context, "enrollment_links", eulaUtil.getLocale(context, false));
			FDL.d(TAG, "Temp hack to help server team deviceLink: " + deviceLink);
		}
		return deviceLink;
	}
}
