/*
 * Holds string constants behind a single eagerly created instance. Most are instance fields
 * reached through getInstance(), while the two feedback keys are static and can be read from the
 * class without it.
 */
package com.torvetia.meter;

public class MeterSdkWrapperConstants
{
	/**
	 * Created when the class initialises, so getInstance never returns null and every caller
	 * shares this one object.
	 */
	private static final MeterSdkWrapperConstants instance = new MeterSdkWrapperConstants();

	public static MeterSdkWrapperConstants getInstance()
	{
		return instance;
	}

    public final String SIGNING_IN              = "SigningIn";
    public final String METER_WAS_REGISTERED    = "meter_was_registered";
    public final String METER_WAS_RESET         = "meter_was_reset";
    public final String FCM_TOKEN               = "fcm.token";
    public final String JWT_TOKEN               = "jwt_token";
    public final String FCM_TOKEN_REPORT        = "fcm_token_report";
    public final String ACK_QUEUE               = "ack_queue";

    public static final String FEEDBACK_LINKS = "feedback_links";
    public static final String FEEDBACK_FORM_LINKS = "feedback_form_links";
}
