/*
 * Scores how emulator-like the android.os.Build fields are. For each of nine fields (model,
 * fingerprint, manufacturer, hardware, product, board, bootloader, brand, device) it writes an
 * array under build. The array holds the CommonStrings NULL or EMPTY marker, or each token that
 * matched; every marker or match adds 10 or 5 to a running total. For all fields except
 * fingerprint, a null value, an empty value and text equal to the NULL string ignoring case each
 * add 10. Tokens are tested on the lower-cased value with contains, startsWith or equals,
 * depending on the field. The total is stored under score only when above zero, and
 * scoreAccumulator is not used.
 */
package nielsen.metersdk.utilities.emulator;

import android.content.Context;
import android.os.Build;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.ExceptionUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuildDetection extends Detection{
    private final String TAG = "NMS:BuildDetection";
    /**
     * Supplies the NULL and EMPTY marker strings written into the arrays and compared against
     * field values.
     */
    private final CommonStrings commonStrings =  CommonStrings.getInstance();

    public static final String GENYMOTION = "genymotion";

    /**
     * Lower-case tokens compared with lower-cased Build values; a matching token is also the text
     * written into that field's array.
     */
    private final String BUILD = "build";
    private final String GENERIC = "generic";
    private final String FINGERPRINT = "fingerprint";
    private final String BOARD = "board";
    private final String BOOTLOADER = "bootloader";
    private final String GOOGLE_SDK = "google_sdk";
    private final String DROID_4X = "droid4x";
    private final String EMULATOR = "emulator";
    private final String ANDROID_SDK_BUILT_FOR_X86 = "android sdk built for x86";
    private final String GENYMO = "genymo";
    private final String GOLDFISH = "goldfish";
    private final String VBOX_86 = "vbox86";
    private final String NOX = "nox";
    private final String SDK = "sdk";
    private final String SDK_X86 = "sdk_x86";
    private final String VBOX_86P = "vbox86p";
    private final String FULL_X86 = "full_x86";

    public BuildDetection()
    {
    }

    @Override
    public JSONObject detect(final Context context, final StringBuilder scoreAccumulator) {
        JSONObject score = new JSONObject();                    // Outer container
        try
        {
            JSONObject build = new JSONObject();                    // build

            JSONArray model = new JSONArray();
            int scoreNumber = 0;

            // The build object and its arrays are attached before checks run, so a device with no
            // hits still returns nine empty arrays.
            score.put(BUILD, build);
            build.put("model", model);              // model

            // Null, empty and the literal NULL text are checked in that order and are exclusive;
            // token checks run only on a real value.
            if (Build.MODEL == null)                // null test
            {
                model.put(commonStrings.NULL);
                scoreNumber += 10;
            }
            else
            {
                // Checking if MODEL is empty
                if(Build.MODEL.isEmpty())
                {
                    model.put(commonStrings.EMPTY);
                    scoreNumber += 10;
                }
                else if (Build.MODEL.compareToIgnoreCase(commonStrings.NULL) == 0)
                {
                    //If the Model is "Null" String
                    model.put(commonStrings.NULL);
                    scoreNumber += 10;
                }
                else
                {
                    // Token checks are independent and add up. A lower-cased model of "droid4x
                    // emulator" matches two tokens, putting both in the array and adding 5 + 10 =
                    // 15.
                    final String modelLower = Build.MODEL.toLowerCase();

                    if (modelLower.contains(GOOGLE_SDK)) {
                        model.put(GOOGLE_SDK);
                        scoreNumber += 10;
                    }
                    if (modelLower.contains(DROID_4X)) {
                        model.put(DROID_4X);
                        scoreNumber += 5;
                    }
                    if (modelLower.contains(EMULATOR)) {
                        model.put(EMULATOR);
                        scoreNumber += 10;
                    }
                    // Matches the whole phrase, so the model "Android SDK built for x86" adds 10
                    // here and nothing in the three checks above.
                    if (modelLower.contains(ANDROID_SDK_BUILT_FOR_X86)) {
                        model.put(ANDROID_SDK_BUILT_FOR_X86);
                        scoreNumber += 10;
                    }
                }   // model Not "Null"
            }   // model Not null

            // FINGERPRINT
            JSONArray fingerPrints = new JSONArray();
            build.put("fingerprint", fingerPrints);

            // A null or empty fingerprint adds nothing, unlike the other fields; only the two
            // prefix checks apply.
            if (Build.FINGERPRINT != null)
            {
                final String fingerprintLower = Build.FINGERPRINT.toLowerCase();

                // startsWith, not contains: "generic/sdk/..." adds 10, but a fingerprint with
                // "generic" later in the text does not.
                if (fingerprintLower.startsWith(GENERIC))
                {
                    fingerPrints.put(GENERIC);
                    scoreNumber += 10;
                }
                if (fingerprintLower.startsWith(GENYMO))
                {
                    fingerPrints.put(GENYMO);
                    scoreNumber += 10;
                }
            }

            // MANUFACTURER
            JSONArray manufacturers = new JSONArray();
            build.put("manufacturer", manufacturers);

            if (Build.MANUFACTURER == null)         // manufacturer null test
            {
                manufacturers.put(commonStrings.NULL);
                scoreNumber += 10;
            }
            else
            {
                if (Build.MANUFACTURER.isEmpty())
                {
                    manufacturers.put(commonStrings.EMPTY);
                    scoreNumber += 10;
                }
                else
                {
                    // Same exclusive null, empty, NULL-text order as model, with one contains
                    // check on the lower-cased value.
                    if(Build.MANUFACTURER.compareToIgnoreCase(commonStrings.NULL) == 0)
                    {
                        manufacturers.put(commonStrings.NULL);
                        scoreNumber += 10;
                    }
                    else
                    {
                        //If the manufacturer contains the "genymotion" string
                        if(Build.MANUFACTURER.toLowerCase().contains(GENYMOTION))
                        {
                            manufacturers.put(GENYMOTION);
                            scoreNumber += 10;
                        }
                    }
                }   // manufacturer Not "Null"
            }   // manufacturer Not null

            // HARDWARE
            JSONArray hardwareArray = new JSONArray();
            build.put("hardware", hardwareArray);

            if (Build.HARDWARE == null)         // null test
            {
                hardwareArray.put(commonStrings.NULL);
                scoreNumber += 10;
            }
            else
            {
                if (Build.HARDWARE.isEmpty())
                {
                    hardwareArray.put(commonStrings.EMPTY);
                    scoreNumber += 10;
                }
                else if(Build.HARDWARE.compareToIgnoreCase(commonStrings.NULL) == 0)
                {
                    hardwareArray.put(commonStrings.NULL);
                    scoreNumber += 10;
                }
                else
                {
                    final String hardwareLower = Build.HARDWARE.toLowerCase();

                    // equals, not contains: hardware "goldfish" adds 10, but a longer value that
                    // only contains it does not.
                    if (hardwareLower.equals(GOLDFISH))
                    {
                        hardwareArray.put(GOLDFISH);
                        scoreNumber += 10;
                    }

                    if (hardwareLower.equals(VBOX_86))
                    {
                        hardwareArray.put(VBOX_86);
                        scoreNumber += 10;

                    }

                    // The contains check adds 5 and can add up with an equals match above.
                    if (hardwareLower.contains(NOX))
                    {
                        hardwareArray.put(NOX);
                        scoreNumber += 5;

                    }

                }
            }   // hardware not Null

            // PRODUCT
            JSONArray productArray = new JSONArray();
            build.put("product", productArray);

            if (Build.PRODUCT == null)          // null test
            {
                productArray.put(commonStrings.NULL);
                scoreNumber += 10;
            }
            else
            {
                if (Build.PRODUCT.isEmpty())
                {
                    productArray.put(commonStrings.EMPTY);
                    scoreNumber += 10;

                }
                else if (Build.PRODUCT.compareToIgnoreCase(commonStrings.NULL) == 0)
                {
                    productArray.put(commonStrings.NULL);
                    scoreNumber += 10;
                }
                else
                {
                    final String productLower = Build.PRODUCT.toLowerCase();

                    // Exact matches: product "sdk_x86" passes only the SDK_X86 check here and adds
                    // 10. "sdk_x86" does not contain FULL_X86, so it gets nothing from the later
                    // contains checks.
                    if (productLower.equals(SDK))
                    {
                        productArray.put(SDK);
                        scoreNumber += 10;
                    }

                    if (productLower.equals(GOOGLE_SDK))
                    {
                        productArray.put(GOOGLE_SDK);
                        scoreNumber += 10;
                    }

                    if (productLower.equals(SDK_X86))
                    {
                        productArray.put(SDK_X86);
                        scoreNumber += 10;
                    }

                    if (productLower.equals(VBOX_86P))
                    {
                        productArray.put(VBOX_86P);
                        scoreNumber += 10;
                    }

                    if (productLower.contains(NOX))
                    {
                        productArray.put(NOX);
                        scoreNumber += 5;
                    }

                    // A product containing "full_x86" adds 5 even when it also matched a token
                    // above.
                    if (productLower.contains(FULL_X86))
                    {
                        productArray.put(FULL_X86);
                        scoreNumber += 5;
                    }


                }
            }   // Product not "Null"

            // Board
            JSONArray boardArray = new JSONArray();
            build.put("board", boardArray);

            if (Build.BOARD == null)            // null test
            {
                boardArray.put(commonStrings.NULL);
                scoreNumber += 10;
            }
            else
            {
                if (Build.BOARD.isEmpty())
                {
                    boardArray.put(commonStrings.EMPTY);
                    scoreNumber += 10;
                }
                else
                {
                    // Nested else blocks behave like the else-if chains above: only the first of
                    // null, empty or NULL text scores.
                    if (Build.BOARD.compareToIgnoreCase(commonStrings.NULL) == 0)
                    {
                        boardArray.put(commonStrings.NULL);
                        scoreNumber += 10;
                    }
                    else
                    {
                        if (Build.BOARD.toLowerCase().contains(NOX))
                        {
                            boardArray.put(NOX);
                            scoreNumber += 5;
                        }

                    }
                }
            }   // Board Not "Null"


            // Check BootLoader Name
            JSONArray bootloaderArray = new JSONArray();
            build.put("bootloader", bootloaderArray);

            // Same pattern for the bootloader; only the contains check on a real value adds 5.
            if (Build.BOOTLOADER == null)           // null test
            {
                bootloaderArray.put(commonStrings.NULL);
                scoreNumber += 10;
            }
            else
            {
                if (Build.BOOTLOADER.isEmpty())
                {
                    bootloaderArray.put(commonStrings.EMPTY);
                    scoreNumber += 10;
                }
                else
                {
                    if (Build.BOOTLOADER.compareToIgnoreCase(commonStrings.NULL) == 0)
                    {
                        bootloaderArray.put(commonStrings.NULL);
                        scoreNumber += 10;
                    }
                    else
                    {
                        // If the Bootloader contains Nox
                        if (Build.BOOTLOADER.toLowerCase().contains(NOX))
                        {
                            bootloaderArray.put(NOX);
                            scoreNumber += 5;
                        }

                    }
                }   // bootloader not "Null"
            }   // bootloader not null

            // Check Brand
            JSONArray brandArray = new JSONArray();
            build.put("brand", brandArray);

            if (Build.BRAND == null) // null test
            {
                brandArray.put(commonStrings.NULL);
                scoreNumber += 10;
            }
            else
            {
                if (Build.BRAND.isEmpty())
                {
                    brandArray.put(commonStrings.EMPTY);
                    scoreNumber += 10;
                }
                else
                {
                    if (Build.BRAND.compareToIgnoreCase(commonStrings.NULL) == 0)       // brand Null test
                    {
                        brandArray.put(commonStrings.NULL);
                        scoreNumber += 10;
                    }
                    else
                    {
                        // Prefix test only, so a brand that merely contains "generic" adds
                        // nothing.
                        if (Build.BRAND.toLowerCase().startsWith(GENERIC))
                        {
                            brandArray.put(GENERIC);
                            scoreNumber += 10;
                        }

                    }
                }   // brand not "Null"
            }   // brand not null

            // Device
            JSONArray deviceArray = new JSONArray();
            build.put("device", deviceArray);

            if(Build.DEVICE == null)            // null test
            {
                deviceArray.put(commonStrings.NULL);
                scoreNumber += 10;
            }
            else
            {
                if (Build.DEVICE.isEmpty())
                {
                    deviceArray.put(commonStrings.EMPTY);
                    scoreNumber += 10;
                }
                else
                {
                    if (Build.DEVICE.compareToIgnoreCase(commonStrings.NULL) == 0)
                    {
                        deviceArray.put(commonStrings.NULL);
                        scoreNumber += 10;
                    }
                    else
                    {
                        // Device uses the same prefix test as brand and fingerprint.
                        if(Build.DEVICE.toLowerCase().startsWith(GENERIC))
                        {
                            deviceArray.put(GENERIC);
                            scoreNumber += 10;
                        }

                    }
                }   // device not "Null"
            }       // device not null

            // Left out when the total is zero, so a missing score key means no hits.
            if (scoreNumber > 0) {
                score.put("score", scoreNumber);
            }
        }
        catch (Exception e)
        {
            // The score key is written only at the end. A failure part-way therefore returns
            // whatever arrays were filled, with no score at all.
            FDL.e(TAG, ExceptionUtil.getInstance().EXCEPTION, e);
        }

        return score;
    }
}
