/*
 * Posts a compliance request to a caller-given URL with caller-given headers, through a Retrofit
 * API built from a shared builder, and reports the result as LiveData. The call returns at once
 * with empty LiveData. Later it holds the response body on success, or null when there is no body
 * or the request fails.
 */
package com.torvetia.meter.repository;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.torvetia.meter.models.compliance.ComplianceRequest;
import com.torvetia.meter.retrofit.compliance.IComplianceAPI;
import com.torvetia.odm.companion.retrofit.RetrofitBuilder;

import java.util.Map;

import nielsen.metersdk.fdl.FDL;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ComplianceRepository {

    private final IComplianceAPI apiRequest;
    private static final String TAG = "ComplianceRepository";

    public ComplianceRepository() {
        // The API proxy is created once per repository and reused for every post.
        apiRequest = RetrofitBuilder.INSTANCE.getRetrofit().create(IComplianceAPI.class);
    }

    public LiveData<Object> postCompliance(String url, Map<String, String> map, ComplianceRequest complianceRequest) {
        // A new LiveData per call means observers of one post never see the result of another.
        MutableLiveData<Object> data = new MutableLiveData<>();

        Log.d(TAG, "Retrofit Compliance Request:: " + complianceRequest.toString());

        // enqueue runs the request in the background; Retrofit on Android delivers the callbacks
        // on the main thread, which setValue requires.
        apiRequest.postCompliance(url, map, complianceRequest).enqueue(new Callback<Object>() {

            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                FDL.d(TAG, "onResponse response:: " + response);

                // A response without a body, such as a non-2xx reply whose content goes to
                // errorBody, sets the LiveData to null, as on failure.
                if (response.body() != null) {
                    data.setValue(response.body());
                    Log.d(TAG, "Compliance Result:: " + response.body());
                } else {
                    data.setValue(null);
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable throwable) {
                // Failure also sets null, so observers cannot tell a failed request from a
                // response without a body.
                FDL.d(TAG, "onResponse response:: Error" + throwable.getMessage());
                data.setValue(null);
            }
        });

        return data;
    }
}
