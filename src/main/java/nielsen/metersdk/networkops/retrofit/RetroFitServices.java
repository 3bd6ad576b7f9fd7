package nielsen.metersdk.networkops.retrofit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkParams;
import okhttp3.HttpUrl;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Url;

/**
 * The requests that go through Retrofit: the country lookup, the survey list and the privacy
 * policy download. Each runs in the background and keeps or hands on its answer.
 */
public class RetroFitServices {
    private static final String TAG = "NMS:RetroFitServices";

    interface Api {
        @GET
        Call<ResponseBody> get(@Url String url);

        @GET("emm/surveydetails")
        Call<ResponseBody> getSurveys(@HeaderMap Map<String, String> headers);
    }

    private Api create(String baseUrl) {
        // Answers come on the main thread, as Retrofit gives them on Android, for the screens.
        Handler main = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder().baseUrl(baseUrl).callbackExecutor(main::post).build().create(Api.class);
    }

    /**
     * A GET of a whole link, or null when the link is not an http(s) URL.
     */
    private Call<ResponseBody> get(String link) {
        HttpUrl url = link == null ? null : HttpUrl.parse(link);
        return url == null ? null : create(url.resolve("/").toString()).get(link);
    }

    /**
     * Gets the link stored under linkParam; the answer's text is the device's ISO 3166 country
     * code, kept as "x-odm-country-code".
     */
    public void getCountryISO(Context context, String linkParam) {
        String link = MeterSdkParams.getInstance().getStringPref(context, linkParam);
        Call<ResponseBody> call = get(link);
        if (call == null) {
            FDL.e(TAG, "getCountryISO: no link in " + linkParam);
            return;
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String country = response.isSuccessful() && response.body() != null ? response.body().string().trim() : "";
                    if (country.isEmpty()) {
                        FDL.e(TAG, "getCountryISO: no country, response " + response.code());
                    } else {
                        MeterSdkParams.getInstance().putStringPref(context, "x-odm-country-code", country);
                    }
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                FDL.e(TAG, "getCountryISO", t);
            }
        });
    }

    /**
     * Gets the surveys list under the survey link (baseUrl) with the given headers.
     */
    public void getSurveys(String baseUrl, Map<String, String> headers, SurveysResponseListener listener) {
        Api api;
        try {
            api = create(baseUrl);
        } catch (RuntimeException e) {
            FDL.e(TAG, "getSurveys: bad link " + baseUrl, e);
            listener.onFailure();
            return;
        }
        api.getSurveys(headers).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onSuccess(response.body().string());
                    } else {
                        FDL.e(TAG, "getSurveys: response " + response.code());
                        listener.onFailure();
                    }
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                FDL.e(TAG, "getSurveys", t);
                listener.onFailure();
            }
        });
    }

    /**
     * Downloads the privacy policy at link into the app's files as fileName, and records its path,
     * version and country.
     */
    public void getPrivacyFiles(Context context, String link, String fileName, String version, String country) {
        Call<ResponseBody> call = get(link);
        if (call == null) {
            FDL.e(TAG, "getPrivacyFiles: bad link " + link);
            return;
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    FDL.e(TAG, "getPrivacyFiles: response " + response.code());
                    return;
                }
                File file = new File(context.getFilesDir(), fileName);
                try {
                    Files.write(file.toPath(), response.body().bytes());
                    MeterSdkParams params = MeterSdkParams.getInstance();
                    params.putStringPref(context, "privacy.policy.path", file.getAbsolutePath());
                    params.putStringPref(context, "privacy.policy.version", version);
                    params.putStringPref(context, "privacy.policy.lang", country);
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                FDL.e(TAG, "getPrivacyFiles", t);
            }
        });
    }
}
