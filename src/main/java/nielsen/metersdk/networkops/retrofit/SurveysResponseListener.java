package nielsen.metersdk.networkops.retrofit;

/**
 * Hears the answer to the surveys request: the list as JSON text, or that there is none.
 */
public interface SurveysResponseListener {
    void onSuccess(String json);

    void onFailure();
}
