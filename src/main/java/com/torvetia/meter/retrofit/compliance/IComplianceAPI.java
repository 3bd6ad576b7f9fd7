/*
 * Declares a Retrofit call that POSTs a ComplianceRequest body, with caller-supplied headers, to a
 * full URL given per call, returning an untyped Object.
 */
package com.torvetia.meter.retrofit.compliance;

import com.torvetia.meter.models.compliance.ComplianceRequest;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface IComplianceAPI {
    @POST
    Call<Object> postCompliance(@Url String url, @HeaderMap Map<String, String> headerMap, @Body ComplianceRequest complianceRequest);
}
