package standin.play;

import android.app.Activity;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Play Store's integrity service: it answers a request with a token that holds
 * the request's details and the verdict of an app not bought from the Play Store (only Google's
 * servers read a real token), or refuses it with the error that PlayServices.refuseIntegrity set.
 */
class PlayStoreIntegrity implements IntegrityManager {
    private final String packageName;

    PlayStoreIntegrity(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        int error = PlayServices.integrityError();
        if (error != 0) {
            return Tasks.forException(new ApiException(new Status(error, "Integrity API error (" + error + ")")));
        }
        String token;
        try {
            JSONObject payload = new JSONObject()
                    .put("requestDetails", new JSONObject().put("requestPackageName", packageName)
                            .put("nonce", request.nonce()).put("timestampMillis", System.currentTimeMillis()))
                    .put("cloudProjectNumber", request.cloudProjectNumber())
                    .put("accountDetails", new JSONObject().put("appLicensingVerdict", "UNLICENSED"));
            token = Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new IntegrityTokenResponse() {
            @Override
            public Task<Integer> showDialog(Activity activity, int type) {
                return Tasks.forException(new UnsupportedOperationException("no dialog"));
            }

            @Override
            public String token() {
                return token;
            }
        });
    }
}
