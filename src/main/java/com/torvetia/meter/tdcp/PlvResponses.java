/*
 * Collects response codes and reason strings for PLV handling, and registers text labels for the
 * server status codes in the PLV_RESPONSES map inherited from Responses. A single instance is
 * created in a static initialiser and returned by getInstance. Because of this, the labels are
 * added once, when the class loads. The positive codes match HTTP status numbers, while the
 * negative codes are local results and get no label here.
 */
package com.torvetia.meter.tdcp;

import nielsen.metersdk.utilities.Responses;

public class PlvResponses extends Responses {

    /**
     * Each of these fifteen codes gets a label in the constructor; no other positive code has an
     * entry added by this class.
     */
    public static final int PLV_RESPONSE_400_LDAP_ERROR = 400;
    public static final int PLV_RESPONSE_401_INCORRECT_CREDENTIALS = 401;
    public static final int PLV_RESPONSE_403_MAIL_VERIFICATION_NEEDED = 403;
    public static final int PLV_RESPONSE_405_PANELIST_VALIDATION_ERROR = 405;
    public static final int PLV_RESPONSE_406_NOT_ACCEPTABLE = 406;
    public static final int PLV_RESPONSE_412_NOT_SYNCED = 412;
    public static final int PLV_RESPONSE_424_FAILED_DEPENDENCY = 424;
    public static final int PLV_RESPONSE_428_PRECONDITION_REQUIRED = 428;
    public static final int PLV_RESPONSE_453_NO_DEVICES = 453;
    public static final int PLV_RESPONSE_454_DOUBLE_OPT_OUT = 454;
    public static final int PLV_RESPONSE_455_MAIL_DOUBLE_OPT_OUT = 455;
    public static final int PLV_RESPONSE_456_NO_REGISTERED_DEVICES = 456;
    public static final int PLV_RESPONSE_457_MANUAL_OPT_OUT = 457;
    public static final int PLV_RESPONSE_500_SERVER_ERROR = 500;
    public static final int PLV_RESPONSE_503_SERVICE_UNAVAILABLE = 503;

    /**
     * Negative codes such as this one and those below have no map entry added in the constructor.
     */
    public static final int EULA_REFUSED_MESSAGE = -300;

    /**
     * These strings are instance fields rather than static ones, so callers reach them through
     * getInstance().
     */
    public final String PLV_COMMAND_LDAP_ERROR = "PLVCommandLdapError";
    public final String PLV_LDAP_REASON = "PLVCommandLdapErrorDomain";
    public static final int PLV_SERVER_UNREACHABLE = -106;
    public final String PLV_SERVER_UNREACHABLE_REASON = "PLVServerUnreachable";
    public final String PLV_COMMAND_ERROR_REASON = "PLVCommandErrorDomain";
    public final static int PLV_SERVER_GENERIC_ERROR = -107;
    public final static int PLV_RECOVERABLE_ERROR_NO_CONNECTION = -108;
    public final static int PLV_RESPONSE_CONTACT = -109;
    public final String PLV_SERVER_UNKOWN_RESPONSE = "PLVServerUnknownResponse";
    public final String PLV_COMMAND_UNKOWN_RESPONSE_DOMAIN = "PLVCommandUnknownResponseDomain";

    /**
     * These reason strings are package-private, so only classes in this package can read them.
     */
    final String PLV_TDCP_SEND_INIT = "PLVTDCPSendInitMalformedURLException";
    final String PLV_TDCP_SEND_INIT_PROTOCOL_EXCEPTION = "PLVTDCPSendInitProtocolException";
    final String PLV_TDCP_SEND_INIT_IO_EXCEPTION = "PLVTDCPSendInitIOException";
    final String PLV_TDCP_SEND_INIT_IO_EXCEPTION_2 = "PLVTDCPSendInitIOException2";
    final String SEND_GET_REQUEST_REASON = "::sendGetRequest";

    public static final int PLV_EULA_UNINSTALL_MESSAGE = -105;

    private static final PlvResponses instance;

    public static PlvResponses getInstance() {
        return instance;
    }

    static {
        // Runs once during class initialisation, so the map entries exist before getInstance can
        // return the instance.
        instance = new PlvResponses();
    }

    /**
     * Private, so the entries below are added only through the single shared instance.
     */
    private PlvResponses() {
        PLV_RESPONSES.put(PLV_RESPONSE_400_LDAP_ERROR, "SC_LDAP_ERROR");
        PLV_RESPONSES.put(PLV_RESPONSE_401_INCORRECT_CREDENTIALS, "SC_INCORRECT_CREDENTIALS");
        PLV_RESPONSES.put(PLV_RESPONSE_403_MAIL_VERIFICATION_NEEDED, "SC_MAIL_VERIFICATION_NEEDED");
        PLV_RESPONSES.put(PLV_RESPONSE_405_PANELIST_VALIDATION_ERROR, "SC_PANELIST_VALIDATION_ERROR");
        PLV_RESPONSES.put(PLV_RESPONSE_406_NOT_ACCEPTABLE, "SC_NOT_ACCEPTABLE");
        // Unlike the SC_ labels around it, this label repeats the constant's own name.
        PLV_RESPONSES.put(PLV_RESPONSE_412_NOT_SYNCED, "PLV_RESPONSE_412_NOT_SYNCED");
        PLV_RESPONSES.put(PLV_RESPONSE_424_FAILED_DEPENDENCY, "SC_FAILED_DEPENDENCY");
        PLV_RESPONSES.put(PLV_RESPONSE_428_PRECONDITION_REQUIRED, "SC_PRECONDITION_REQUIRED");
        PLV_RESPONSES.put(PLV_RESPONSE_453_NO_DEVICES, "SC_NO_DEVICES");
        PLV_RESPONSES.put(PLV_RESPONSE_454_DOUBLE_OPT_OUT, "SC_DOUBLE_OPT_OUT");
        PLV_RESPONSES.put(PLV_RESPONSE_455_MAIL_DOUBLE_OPT_OUT, "SC_MAIL_DOUBLE_OPT_OUT");
        PLV_RESPONSES.put(PLV_RESPONSE_456_NO_REGISTERED_DEVICES, "SC_NO_REGISTERED_DEVICES");
        PLV_RESPONSES.put(PLV_RESPONSE_457_MANUAL_OPT_OUT, "SC_MANUAL_OPT_OUT");
        PLV_RESPONSES.put(PLV_RESPONSE_500_SERVER_ERROR, "SC_SERVER_ERROR");
        PLV_RESPONSES.put(PLV_RESPONSE_503_SERVICE_UNAVAILABLE, "SERVICE_UNAVAILABLE");
    }
}
