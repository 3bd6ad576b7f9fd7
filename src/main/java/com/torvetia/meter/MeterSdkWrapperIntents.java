package com.torvetia.meter;

/**
 * Intent actions and extra keys used for the wrapper's broadcast messaging.
 */
public class MeterSdkWrapperIntents {

    /**
     * Created eagerly during class initialization, so getInstance never returns null and every
     * caller shares this one object without extra locking.
     */
    private static final MeterSdkWrapperIntents instance = new MeterSdkWrapperIntents();

    /** Web app URL load intent */
    public final String ACTION_WEB_APP = "com.torvetia.intent.WEB_APP";
    
    /** Login user intent */
    public final String ENTERED_CREDENTIALS = "com.torvetia.intent.ENTERED_CREDENTIALS";

    /** Login user intent for mobile */
    public final String ENTERED_CREDENTIALS_MOBILE = "com.torvetia.intent.ENTERED_CREDENTIALS_MOBILE";

    /** Check app settings and handle the UI accordingly */
    public final String CHECK_APP_SETTING_AND_UI_HANDLING = "com.torvetia.intent.CHECK_APP_SETTING_AND_UI_HANDLING";
    /** Internal EULA status update intent */
    public final String EULA_STATUS_UPDATE = "com.torvetia.intent.EULA_STATUS_UPDATE";
	
	/** Emulates an EULA update */
	public final String EMULATE_EULA_UPDATE = "com.torvetia.intent.EMULATE_EULA_UPDATE";

    /** EULA update received intent */
    public final String EULA_UPDATE_RECEIVED = "com.torvetia.intent.EULA_UPDATE_RECEIVED";
	
    /** 
     *  Type of content intent
     */
    public final String TYPE = "com.torvetia.intent.TYPE";
    
    /**
     *  FILE operation intent
     **/
    public final String FILE_OPS = "com.torvetia.intent.FILE_OPS";
    
    /**
     * INTENT: Hide keyboard intent
     **/
    public final String HIDE_KEYBOARD = "com.torvetia.intent.HIDE_KEYBOARD";
    
    /**
     * INTENT: Display modal error dialog
     */
    public final String DISPLAY_ERROR_DIALOG = "com.torvetia.intent.DISPLAY_ERROR_DIALOG";

    /**
     * INTENT: Display modal MULTI device sign-in dialog
     */
    public final String DISPLAY_MULTI_DIALOG = "com.torvetia.intent.DISPLAY_MULTI_DIALOG";

    /**
     * INTENT: Display MULTI DEVICE modal OK dialog
     */
    public final String DISPLAY_MULTI_DEV_OK_DIALOG = "com.torvetia.intent.DISPLAY_MULTI_DEV_OK_DIALOG";

    /**
     * INTENT: Retry dialog
     */
    public final String DISPLAY_RETRY_DIALOG = "com.torvetia.intent.DISPLAY_RETRY_DIALOG";

    /**
     * INTENT: Retry dialog specific to a download failure
     */
    public final String DISPLAY_RETRY_DIALOG_FROM_DOWNLOAD_FAILURE = "com.torvetia.intent.DISPLAY_RETRY_DIALOG_FROM_DOWNLOAD_FAILURE";
    
    /**
     * INTENT: Privacy Policy dialog
     */
    public final String DISPLAY_PRIVACY_DIALOG = "com.torvetia.intent.DISPLAY_PRIVACY_DIALOG";

    /**
     * INTENT: Progress dialog for spinner
     */
    public final String DISPLAY_PROGRESS_DIALOG = "com.torvetia.intent.DISPLAY_PROGRESS_DIALOG";

    /**
     * INTENT: Dismiss progress dialog for spinner
     */
    public final String DISMISS_PROGRESS_DIALOG = "com.torvetia.intent.DISMISS_PROGRESS_DIALOG";

    /**
     * INTENT: Display alert dialog
     */
    public final String DISPLAY_ALERT_DIALOG = "com.torvetia.intent.DISPLAY_ALERT_DIALOG";

    /**
     * INTENT: Show sign-in UI
     */
    public final String SHOW_SIGN_IN_UI = "com.torvetia.intent.SHOW_SIGN_IN_UI";

    /**
     * INTENT: Show Feedback
     */
    public final String SHOW_FEEBACK = "com.torvetia.intent.SHOW_FEEBACK";

    /**
     * INTENT: Show Need Help
     */
    public final String SHOW_NEED_HELP = "com.torvetia.intent.SHOW_NEED_HELP";

    /**
     * INTENT: Quit the app
     */
    public final String QUIT = "com.torvetia.intent.QUIT";

    /**
     * INTENT: Update web view
     */
    public final String UPDATE_WEB = "com.torvetia.intent.UPDATE_WEB";

    /**
     * INTENT: Request location permission
     */
    public final String REQUEST_LOCATION_PERMISSION = "com.torvetia.intent.REQUEST_LOCATION_PERMISSION";

    /**
     * INTENT: Request Bluetooth permission
     */
    public final String REQUEST_BLUETOOTH_PERMISSION = "com.torvetia.intent.REQUEST_BLUETOOTH_PERMISSION";

    /**
     * INTENT: Request Post Notification permission
     */
    public final String REQUEST_POST_NOTIFICATION_PERMISSION = "com.torvetia.intent.REQUEST_POST_NOTIFICATION_PERMISSION";
    
    /**
     * INTENT: Request ignore battery optimization permission
     */
    public final String REQUEST_IGNORE_BATTERY_OPTIMIZATION_PERMISSION = "com.torvetia.intent.IGNORE_BATTERY_OPTIMIZATION_PERMISSION";

    /**
     * INTENT: Set the FSM state
     */
    public final String SET_FSM_STATE = "com.torvetia.intent.SET_FSM_STATE";

    /**
     * INTENT: Update Sdk State on upgrade
     */
    public final String ACTION_UPDATE_UPGRADE_STATE = "com.torvetia.intent.ACTION_UPDATE_UPGRADE_STATE";

    /**
     * INTENT: Update Sdk State for notifications
     */
    public final String ACTION_UPDATE_METER_STATE = "com.torvetia.intent.ACTION_UPDATE_METER_STATE";

    /**
     * INTENT: Update meter engine state
     */
    public final String ACTION_UPDATE_METER_ENGINE_STATE = "com.torvetia.intent.ACTION_UPDATE_METER_ENGINE_STATE";

    /**
     * INTENT: Update Wrapper's meter state for notifications
     */
    public final String ACTION_WRAPPER_UPDATE_METER_STATE = "com.torvetia.intent.ACTION_WRAPPER_UPDATE_METER_STATE";

    /**
     * INTENT: Cancel wrapper's notifications
     */
    public final String ACTION_WRAPPER_CANCEL_NOTIFICATION = "com.torvetia.intent.ACTION_WRAPPER_CANCEL_NOTIFICATION";

    /**
     * INTENT: Fullscreen alert
     */
    public final String ACTION_FULLSCREEN_INTENT = "com.torvetia.intent.ACTION_FULLSCREEN_INTENT";

    /**
     * INTENT: Check for command
     */
    public final String ACTION_CHECK_FOR_COMMANDS = "com.torvetia.intent.ACTION_CHECK_FOR_COMMANDS";

    /**
     * INTENT: Update status
     */
    public final String ACTION_UPDATE_STATUS = "com.torvetia.intent.ACTION_UPDATE_STATUS";

	/**
     * INTENT: Reset the meter inactivity checker
     */
    public final String ACTION_RESET_INACTIVITY_CHECKER = "com.torvetia.intent.ACTION_RESET_INACTIVITY_CHECKER";

    /**
     * INTENT: Handle FCM notification
     */
    public final String ACTION_UPDATE_FCM_NOTIFICATIONS = "com.torvetia.intent.ACTION_UPDATE_FCM_NOTIFICATIONS";

    /**
     * INTENT: Handle Clone Detected
     */
    public final String ACTION_CLONE_DETECTED = "com.torvetia.intent.ACTION_CLONE_DETECTED";

    /**
     * INTENT: Process TDCP command intent
     */
    public final String TDCP_COMMAND = "com.torvetia.intent.TDCP_COMMAND";

    /**
     * INTENT: Handle WEB_VIEW message
     */
    public final String WEB_VIEW = "com.torvetia.intent.WEB_VIEW";

    /**
     * For MOBILE MESSAGE KEYS
     */
    public final String COMMAND = "command";
    /**
     * Unlike the action names, COMMAND, DATA and STATE are bare words without the
     * com.torvetia.intent prefix. Sender and receiver must use exactly these strings.
     */
    public final String DATA = "data";
    public final String STATE = "state";
    
    /**
     * Loading level value for pre_login, post_eula, post_login
     */
    public final String PRE_LOGIN_LOADING_LEVEL = "com.torvetia.intent.PRE_LOGIN_LOADING_LEVEL";
    /**
     * Each loading level key must keep a distinct value. Two fields sharing one string would make
     * their messages indistinguishable.
     */
    public final String POST_LOGIN_LOADING_LEVEL = "com.torvetia.intent.POST_LOGIN_LOADING_LEVEL";
    public final String POST_EULA_LOADING_LEVEL = "com.torvetia.intent.POST_EULA_LOADING_LEVEL";
    /**
     * The INITIALIZED key is its own full string, not a suffix added at runtime. Matching on
     * PRE_LOGIN_LOADING_LEVEL alone does not catch it.
     */
    public final String PRE_LOGIN_LOADING_LEVEL_INITIALIZED = "com.torvetia.intent.PRE_LOGIN_LOADING_LEVEL_INITIALIZED";

    /**
     * Authority keys to exchange UAID info
     */
    public final String AUTHORITY_UAID = "com.torvetia.app.sdk.UAID";
    /**
     * These keys sit under com.torvetia.app.sdk rather than com.torvetia.intent, apart from the
     * strings above. Changing the prefix changes what the other side must match.
     */
    public final String AUTHORITY_SRC_PACKAGE = "com.torvetia.app.sdk.SRC_PACKAGE";
    public final String AUTHORITY_HASHED_KEY = "com.torvetia.app.sdk.HASHED_KEY";
    /**
     * This value has an .action. segment and is shaped as a broadcast action name. The three keys
     * before it are shaped as extra names.
     */
    public final String AUTHORITY_UAID_GENERATED = "com.torvetia.app.sdk.action.UAID_GENERATED";
    
    /**
     * The constructor is public, so other instances can be made. Every instance holds identical
     * strings because all fields are final with literal initializers.
     */
    public MeterSdkWrapperIntents() {
    }

    /**
     * The fields are instance members, not static, so callers reach them through this shared
     * object, for example getInstance().QUIT.
     */
    public static MeterSdkWrapperIntents getInstance() {
        return instance;
    }
}
