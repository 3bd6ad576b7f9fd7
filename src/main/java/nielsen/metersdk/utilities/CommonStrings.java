package nielsen.metersdk.utilities;

/**
 * Strings and numbers shared by the meter SDK's classes.
 */
public class CommonStrings {
    private static final CommonStrings instance = new CommonStrings();

    public final String NULL = "null";
    public final String EMPTY = "";
    // MeterSdkParams compares values with this field by reference, so it stays the literal "".
    public final String EMPTY_STRING = "";
    public final String[] EMPTY_STRING_ARRAY = new String[0];

    // Hours of the day as Calendar.HOUR_OF_DAY gives them.
    public final int HOUR_ZERO = 0;
    public final int HOUR_ONE = 1;
    public final int HOUR_TWO = 2;
    public final int HOUR_THREE = 3;
    public final int HOUR_FOUR = 4;
    public final int HOUR_FIVE = 5;
    public final int HOUR_SIX = 6;
    public final int HOUR_SEVEN = 7;
    public final int HOUR_EIGHT = 8;
    public final int HOUR_NINE = 9;
    public final int HOUR_TEN = 10;
    public final int HOUR_ELEVEN = 11;
    public final int HOUR_TWELVE = 12;
    public final int HOUR_THIRTEEN = 13;
    public final int HOUR_FOURTEEN = 14;
    public final int HOUR_FIFTEEN = 15;
    public final int HOUR_SIXTEEN = 16;
    public final int HOUR_SEVENTEEN = 17;
    public final int HOUR_EIGHTEEN = 18;
    public final int HOUR_NINETEEN = 19;
    public final int HOUR_TWENTY = 20;
    public final int HOUR_TWENTY_ONE = 21;
    public final int HOUR_TWENTY_TWO = 22;
    public final int HOUR_TWENTY_THREE = 23;

    public static CommonStrings getInstance() {
        return instance;
    }
}
