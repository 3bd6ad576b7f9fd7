/*
 * Named callback that receives either a changed parameter value or an error string.
 */
package nielsen.metersdk.utilities;

public interface OnMeterSdkParamChangeListener {
    String getName();
    void onChanged(String value);
    void onError(String error);
}
