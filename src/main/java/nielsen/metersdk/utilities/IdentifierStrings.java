/*
 * Supplies fixed label fragments for building response and identifier messages. They are exposed
 * as public constants on one shared instance created at class load.
 */
package nielsen.metersdk.utilities;

public class IdentifierStrings {
    private static final IdentifierStrings instance = new IdentifierStrings();
    /**
     * ERROR_LABEL ends with a space, and the labels below it start with one, so a value can be
     * concatenated between neighbouring labels without extra separators.
     */
    public final String ERROR_LABEL = "Error! Received the response code ";
    public final String RESPONSE_CODE_AS_STRING_LABEL = " responseCodeAsString: ";
    public final String HARDWARE_ID_LABEL = " hardware_id: ";
    public final String DEVICE_LABEL = " deviceLabel: ";
    public final String COUNTRY_ID = " country_id: ";
    public final String FROM_THE_URL = " from the URL ";
    /**
     * These four labels have no leading space, so they either open a message or need a separator
     * before them.
     */
    public final String HOUSEHOLD_ID = "householdId: ";
    public final String GATEWAY_ID = "gatewayId: ";
    public final String WEARABLE_DEVICE_ID = "wearableDeviceId: ";
    public final String FIND_METER_STATUS = "findMeterStatus: ";

    public IdentifierStrings() {
        // Do nothing
    }

    /**
     * Get instance.
     * @return IdentifierStrings object.
     */
    public static IdentifierStrings getInstance() {
        return instance;
    }
}
