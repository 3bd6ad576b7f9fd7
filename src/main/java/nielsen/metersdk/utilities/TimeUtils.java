/*
 * Turns times and durations into the strings and boundaries the meter uses: timestamps with a
 * colon in the zone offset, HH:MM:SS durations, hour-of-day cycle labels, a last-sync display
 * string, and local midnight boundaries. Static constants give common durations in milliseconds.
 * Instance methods take separators and fallback strings from the shared CommonSeps, CommonStrings
 * and BooleanUtil instances. Each formatting call builds its own SimpleDateFormat with Locale.US.
 * Formatting failures give EMPTY or a fixed epoch string instead of throwing. getCycle produces
 * the labels that handleCycle tests.
 */
package nielsen.metersdk.utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import nielsen.metersdk.fdl.FDL;

public class TimeUtils {

    private static final String LOG_TAG = "NMS:TimeUtils";

    public static final int MIN_PER_HOUR = 60;
    public static final int SEC_PER_MIN = 60;
    public static final long FIVE_DAYS_IN_MS = 432000000; /* ONE_MIN*60*24*5 */
    public static final long THIRTY_DAYS_IN_MS = 2592000000L; /* ONE_MIN*60*24*30 */
    public static final long ONE_HOUR_IN_MS = 3600000; /* ONE_MIN*60 */
    public static final long ONE_MIN_IN_MS = 60000; /* SEC_PER_MIN*1000 */
    public static final long HALF_OF_ONE_MIN_IN_MS = 30000;
    public static final long ALMOST_ONE_DAY_IN_MS = 86340000; /* ONE_DAY - ONE_MIN */
    public static final long ONE_DAY_IN_MS = 86400000; /* ONE_MIN*60*24 */
    public static final long ONE_WEEK_IN_MS = 604800000; /* ONE_DAY*7 */

    public static final int ONE_SEC_IN_MS = 1000;

    public static final int HOURS_PER_DAY = 24;
    public static final int DAYS_PER_WEEK = 7;


    private final String CYCLE_23_24 = "23-24";
    private final String CYCLE_0_1 = "0-1";
    private final String CYCLE_1_2 = "1-2";
    private final String CYCLE_2_3 = "2-3";
    private final String CYCLE_3_4 = "3-4";
    private final String CYCLE_4_5 = "4-5";
    private final String CYCLE_5_6 = "5-6";
    private final String CYCLE_6_7 = "6-7";
    private final String CYCLE_7_8 = "7-8";
    private final String CYCLE_8_9 = "8-9";
    private final String CYCLE_9_10 = "9-10";
    private final String CYCLE_10_11 = "10-11";
    private final String CYCLE_11_12 = "11-12";
    private final String CYCLE_12_13 = "12-13";
    private final String CYCLE_13_14 = "13-14";
    private final String CYCLE_14_15 = "14-15";
    private final String CYCLE_15_16 = "15-16";
    private final String CYCLE_16_17 = "16-17";
    private final String CYCLE_17_18 = "17-18";
    private final String CYCLE_18_19 = "18-19";
    private final String CYCLE_19_20 = "19-20";
    private final String CYCLE_20_21 = "20-21";
    private final String CYCLE_21_22 = "21-22";
    private final String CYCLE_22_23 = "22-23";
    private final String FAILED_TO_FORMAT_TIME = "Failed to format time ";

    /* Timeout for HTTP requests, in ms */
    public final int HTTP_TIMEOUT = 1 * 60 * 1000;
    /**
     * Created during class initialisation; the instance fields below it are filled in order when
     * the constructor runs.
     */
    private static final TimeUtils instance = new TimeUtils();
    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
    private final CommonStrings commonStrings = CommonStrings.getInstance();
    private final CommonSeps commonSeps = CommonSeps.getInstance();

    public static TimeUtils getInstance() {
        return instance;
    }

    public TimeUtils() {
    }

    /**
     * The result is the current epoch time in milliseconds, which does not depend on the default
     * time zone; setTime simply resets the calendar to now.
     */
    public static long getTimeInMs() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        return calendar.getTimeInMillis();
    }



        /**
         * The milliseconds field is never formatted: ".000" is literal text, so it is always
         * written as zeros. The long is boxed and DateFormat.format treats it as epoch
         * milliseconds. Any exception is logged and EMPTY is returned.
         */
        public static String get3339DateFormatString(long dateMs) {
            try{
                    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000ZZZZZ", Locale.US).format(dateMs);
                }catch (Exception e){
                    FDL.e(LOG_TAG,"Failed to get a date",e);
                return Objects.requireNonNull(CommonStrings.getInstance()).EMPTY;
            }
        }

    /**
     * Worked example: 3,725,000 ms is 3725 s. That gives 5 s, then 62 min with 2 left over, then 1
     * h. The output is 01, COLON, 02, COLON, 05.
     */
    public String formatDuration(long dur) {
        StringBuilder sb = new StringBuilder();

        /* get seconds, minutes and hours */
        dur               /= ONE_SEC_IN_MS;
        // For non-negative values each ternary equals a plain modulo, so sec and min always fall
        // in 0–59.
        long sec           = dur >= SEC_PER_MIN   ? (dur % SEC_PER_MIN)   : dur;
        dur               /= SEC_PER_MIN;
        long min           = dur >= MIN_PER_HOUR  ? (dur % MIN_PER_HOUR)  : dur;
        dur               /= MIN_PER_HOUR;
        // Hours wrap at 24, so 25 hours formats as 01. formatMsToHrs does not wrap.
        long hour          = dur >= HOURS_PER_DAY ? (dur % HOURS_PER_DAY) : dur;

        formatString(sb, hour);
        sb.append(Objects.requireNonNull(commonSeps).COLON);
        formatString(sb, min);
        sb.append(Objects.requireNonNull(commonSeps).COLON);
        formatString(sb, sec);

        return sb.toString();
    }

    /**
     * Pads to at least two places using booleanUtil.ZERO: 7 gets one ZERO prefix, 42 stays as it
     * is, and 123 keeps all three digits. Zero and negative values both become two ZEROs.
     */
    private void formatString(StringBuilder sb, long val) {
        BooleanUtil booleanUtil = BooleanUtil.getInstance();
        if (val <= 0) {
            sb.append(Objects.requireNonNull(booleanUtil).ZERO);
            sb.append(Objects.requireNonNull(booleanUtil).ZERO);
        }else if(val < 10) {
            sb.append(Objects.requireNonNull(booleanUtil).ZERO);
            sb.append(val);
        }else {
            sb.append(val);
        }
    }

    /**
     * Date-time pattern used by {@link #formatTime(long)}.
     */
    private final String FORMAT_DATA_TIME = "yyyy-MM-dd'T'HH:mm:ssZ";
    // Formats ms as a date-time with a colon in the zone offset; falls back to VALID_EVENT_TIME on an unexpected length
    public String formatTime(long ms) {
        StringBuilder timeString = new StringBuilder();


        // Pattern letter Z writes the offset as a sign and four digits, for example "+0530", with
        // no colon.
        timeString.append(new SimpleDateFormat(FORMAT_DATA_TIME, Locale.US).format(new Date(ms)));

        // Inserting before the last two characters turns "+0530" into "+05:30", giving 19
        // date-time characters plus 6 offset characters.
        int indexOfTimeZoneOffSet = timeString.length() - 2;
        timeString.insert(indexOfTimeZoneOffSet,Objects.requireNonNull(commonSeps).COLON);

        String ret = timeString.toString();

        // Any other length, for example from a year of five digits, is reported through
        // crashlyticsUtil with the input ms prefixed. The method then returns the fixed epoch
        // string instead.
        if (ret.length() != VALID_TIMESTRING_LEN) {
            timeString.delete(0, timeString.length());
            timeString.append(ms).append(Objects.requireNonNull(commonSeps).COLON).append(ret);
            crashlyticsUtil.e(LOG_TAG,"Exception", new Exception(timeString.toString()));
            ret = VALID_EVENT_TIME;
        }

        return ret;
    }

    /**
     * Pattern used by {@link #formatMsToHrs(long)} to format milliseconds as HH:MM:SS.
     */
    private final String FORMAT_TIME = "%02d:%02d:%02d";
    /**
     * Hours are not wrapped here: 90,061,000 ms formats as 25:01:01. Minutes and seconds are
     * reduced modulo 60.
     */
    public String formatMsToHrs(final long ms) {
        return String.format(Locale.US, FORMAT_TIME,
                // hours
                TimeUnit.MILLISECONDS.toHours(ms),
                // minutes
                TimeUnit.MILLISECONDS.toMinutes(ms) % TimeUnit.HOURS.toMinutes(1),
                // seconds
                TimeUnit.MILLISECONDS.toSeconds(ms) % TimeUnit.MINUTES.toSeconds(1)
        );
    }

    public String getCycle(Calendar cal) {
        // Uses the hour of day (0–23) in the calendar's own time zone.
        return getCycle(cal.get(Calendar.HOUR_OF_DAY));
    }


    public String getCycle() {
        // Uses the current hour in the default time zone.
        return getCycle(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    }

    public String getCycle(int hourOfDay) {
        // Each hour is labelled with the hour range just before it. An hour equal to HOUR_FIVE
        // gives "4-5", and HOUR_ZERO wraps back to "23-24". A value that matches none of the
        // HOUR_* constants returns EMPTY.
        return hourOfDay == Objects.requireNonNull(commonStrings).HOUR_ZERO ? CYCLE_23_24
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_ONE ? CYCLE_0_1
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_TWO ? CYCLE_1_2
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_THREE ? CYCLE_2_3
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_FOUR ? CYCLE_3_4
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_FIVE ? CYCLE_4_5
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_SIX ? CYCLE_5_6
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_SEVEN ? CYCLE_6_7
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_EIGHT ? CYCLE_7_8
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_NINE ? CYCLE_8_9
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_TEN ? CYCLE_9_10
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_ELEVEN ? CYCLE_10_11
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_TWELVE ? CYCLE_11_12
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_THIRTEEN ? CYCLE_12_13
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_FOURTEEN ? CYCLE_13_14
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_FIFTEEN ? CYCLE_14_15
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_SIXTEEN ? CYCLE_15_16
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_SEVENTEEN ? CYCLE_16_17
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_EIGHTEEN ? CYCLE_17_18
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_NINETEEN ? CYCLE_18_19
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_TWENTY ? CYCLE_19_20
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_TWENTY_ONE ? CYCLE_20_21
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_TWENTY_TWO ?  CYCLE_21_22
                : hourOfDay == Objects.requireNonNull(commonStrings).HOUR_TWENTY_THREE ? CYCLE_22_23
                : Objects.requireNonNull(commonStrings).EMPTY;
    }

    public final String DATE = "date";
    private final String LAST_SYNC_TIME_FORMAT = "MM/dd/yy, h:mm a";
    public String getLastSyncTime() {
        try
        {
            long SyncDateMs = getTimeInMs();
            // Formats the current time in a short US style with a 12-hour clock and an AM/PM
            // marker; any failure is logged and returns EMPTY.
            return new SimpleDateFormat(LAST_SYNC_TIME_FORMAT, Locale.US).format(SyncDateMs);
        }
        catch (Exception e)
        {
            FDL.e(LOG_TAG,FAILED_TO_FORMAT_TIME, e);
            return Objects.requireNonNull(CommonStrings.getInstance()).EMPTY;
        }
    }

    /**
     * 25 is the length of a four-digit-year timestamp with a "+hh:mm" offset, as formatTime builds
     * it.
     */
    private final int VALID_TIMESTRING_LEN = 25;
    /**
     * The epoch at UTC in the same 25-character layout, returned when formatTime's output has an
     * unexpected length.
     */
    private final String VALID_EVENT_TIME = "1970-01-01T00:00:00+00:00";

    public long getStartOfDayInMillis() {
        Calendar calendar = Calendar.getInstance();
        // Resets hour, minute and second to zero for today's date in the default time zone. The
        // millisecond field is cleared separately on the next line.
        calendar.set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public long getNextStartOfDayInMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Calendar.add rolls over month and year ends correctly. Across a daylight-saving change
        // the gap from today's midnight is not ONE_DAY_IN_MS.
        calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Caps a period longer than one day to just under one day.
     */
    public final long getAdjustedDailyPeriodic(long dailyPeriodic) {
        // Only values strictly above one day are capped. 90,000,000 becomes 86,340,000, while
        // 86,400,000 itself is kept unchanged.
        if (dailyPeriodic > TimeUtils.ONE_DAY_IN_MS) {
            dailyPeriodic = TimeUtils.ALMOST_ONE_DAY_IN_MS;
        }
        return dailyPeriodic;
    }

    public boolean handleCycle(String cycle) {
        boolean ret = false;
        // Only the exact "23-24" label, which getCycle returns for HOUR_ZERO, gives true. A null
        // or any other string gives false.
        if(CYCLE_23_24.equals(cycle)) {
            ret = true;
        }
        return ret;
    }

}
