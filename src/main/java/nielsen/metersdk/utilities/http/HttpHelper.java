/*
 * Static helpers send GET, PUT, POST and DELETE requests over HttpURLConnection and return a
 * caller-chosen AbstractHttpResponse subclass. A request object's exposed fields become the query,
 * a second object becomes a Gson JSON body, or a file is streamed as multipart parts. Every path
 * goes through createConnection and then getAbstractWebResponse, which writes the body and reads
 * status, headers and text into a WebResponseAttributes, turning I/O and status failures into
 * records instead of exceptions. rawToHttpResponse copies that record as is, while
 * parseJsonResponse first fills the object from JSON. Async variants run the same code on a shared
 * thread pool and wrap the Future in HttpFuture.
 */
package nielsen.metersdk.utilities.http;

import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import nielsen.metersdk.utilities.Base64;

import okhttp3.HttpUrl;

/**
 * Holds no per-call fields; the only state shared across calls and threads is the request counter,
 * the thread pool, the Gson instance and the boundary formatter, all static.
 */
public final class HttpHelper {
    private static final String TAG = "HttpHelper";
    private static final String HTTP_METHOD_PUT = "PUT";
    private static final String HTTP_METHOD_GET = "GET";
    private static final String HTTP_METHOD_POST = "POST";
    private static final String HTTP_METHOD_DELETE = "DELETE";
    private static final String HEADER_CONNECTION = "Connection";
    private static final String HEADER_CONNECTION_KEEP_ALIVE = "Keep-Alive";
    private static final String HEADER_CONNECTION_CLOSE = "close";
    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_ACCEPT = "Accept";
    private static final String HEADER_CONTENT_TYPE_HTML = "text/html";
    private static final String HEADER_CONTENT_TYPE_HTML_UTF8 = "text/html;charset=UTF-8";
    private static final String HEADER_CONTENT_TYPE_JSON = "application/json";
    private static final String HEADER_CONTENT_TYPE_JSON_UTF8 = "application/json;charset=UTF-8";
    private static final String HEADER_CONTENT_TYPE_BINARY = "application/octet-stream";
    private static final String HEADER_CONTENT_TYPE_BASE64 = "application/base64";
    private static final String HEADER_CONTENT_TYPE_MULTIPART_FORMAT = "multipart/form-data; boundary=%1$s";
    /**
     * 1024 * 1024 = 1,048,576 bytes of file data go into each binary part before writePart reports
     * that another part should follow.
     */
    private static final long MULTIPART_MAX_PART_SIZE_BYTES = 1024 * 1024;  // 1MB
    /**
     * Budget of raw input bytes per base64 part: 1,048,576 * 3 / 4 = 786,432 bytes, which base64
     * grows by 4/3 back to about 1,048,576 encoded bytes.
     */
    private static final long MULTIPART_MAX_PART_SIZE_BASE64 =
            MULTIPART_MAX_PART_SIZE_BYTES * 3 / 4;  // for binary data 75% from base64
    /**
     * SimpleDateFormat keeps mutable formatting state and must not be used by two threads at once,
     * so every use is wrapped in synchronized on this instance; its output, the current time to
     * the millisecond with leading dashes, becomes the multipart boundary.
     */
    private static final SimpleDateFormat MULTIPART_BOUNDARY_FORMAT =
            new SimpleDateFormat("--yyyy-MM-dd-HH-mm-ss-SSS", Locale.US);
    /**
     * Shared across all threads; incrementAndGet hands out 1, 2, 3 and so on, so each sent request
     * gets a distinct id in the logs. Requests whose connection could not be created never draw an
     * id.
     */
    private static final AtomicInteger webRequestIdx = new AtomicInteger(0);
    /**
     * Cached pool: a submission reuses an idle thread or starts a new one, so the number of
     * concurrent async requests is not bounded here.
     */
    private static final ExecutorService asyncExec = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
            .excludeFieldsWithModifiers(Modifier.PRIVATE).excludeFieldsWithModifiers(Modifier.PROTECTED).create();

    /**
     * Encodes the request object's exposed fields into a query string and delegates to the string
     * overload.
     */
    public static <TUrlRequest, TResponse extends AbstractHttpResponse> TResponse getRaw(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull TUrlRequest urlRequest, @NonNull HttpRequestParams httpParams, Map<String, String> headers) {
        return getRaw(responseClass, url, getUrlEncodedString(urlRequest), httpParams, headers);
    }

    /**
     * Sends a GET with no body and with a null set of allowed types, so any 200 reply with a
     * non-empty body is accepted whatever its Content-Type; the body is stored unparsed by
     * rawToHttpResponse.
     */
    public static <TResponse extends AbstractHttpResponse> TResponse getRaw(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull HttpRequestParams httpParams, Map<String, String> headers) {
        HttpURLConnection connection = createConnection(HTTP_METHOD_GET, url, urlQueryParams, httpParams, headers);
        // A null connection from createConnection still yields a record, the UNDEFINED one, so the
        // returned object then has a null status code and empty raw text.
        WebResponseAttributes raw = getWebResponse(connection, "", null);
        if(connection != null)
            connection.disconnect();

        return rawToHttpResponse(responseClass, raw);
    }

    public static <TUrlRequest, TResponse extends AbstractHttpResponse> HttpFuture<TResponse> getRawAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull TUrlRequest urlRequest, @NonNull HttpRequestParams httpParams, Map<String, String> headers) {
        return getRawAsync(responseClass, url, getUrlEncodedString(urlRequest), httpParams, headers);
    }

    /**
     * Runs getRaw unchanged on a thread of asyncExec; HttpFuture receives the Future together with
     * responseClass and the timeout from httpParams.
     */
    public static <TResponse extends AbstractHttpResponse> HttpFuture<TResponse> getRawAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull HttpRequestParams httpParams, Map<String, String> headers) {
        return new HttpFuture<>(asyncExec.submit(new Callable<TResponse>() {
            @Override
            public TResponse call() {
                return getRaw(responseClass, url, urlQueryParams, httpParams, headers);
            }
        }), responseClass, httpParams.getTimeoutMillis());
    }

    /**
     * GET with the object's exposed fields as query; the reply must carry a JSON content type (or
     * one the caller lists) and is parsed with Gson into responseClass.
     */
    public static <TUrlRequest, TResponse extends AbstractHttpResponse> TResponse getJson(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull TUrlRequest urlRequest, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeRequestForJson(responseClass, url, urlRequest, httpParams, HTTP_METHOD_GET, null, headers, validResponseContentTypes);
    }

    /**
     * Takes a ready query string, which HttpUrl receives as already-encoded text, so any escaping
     * is the caller's job.
     */
    public static <TResponse extends AbstractHttpResponse> TResponse getJson(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeRequestForJson(responseClass, url, urlQueryParams, httpParams, HTTP_METHOD_GET, null, headers, validResponseContentTypes);
    }

    /**
     * Query encoding happens here on the calling thread; only the network call runs on asyncExec.
     */
    public static <TUrlRequest, TResponse extends AbstractHttpResponse> HttpFuture<TResponse> getJsonAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull TUrlRequest urlRequest, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeRequestForJsonAsync(responseClass, url, urlRequest, httpParams, HTTP_METHOD_GET, null, headers, validResponseContentTypes);
    }

    public static <TResponse extends AbstractHttpResponse> HttpFuture<TResponse> getJsonAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeRequestForJsonAsync(responseClass, url, urlQueryParams, httpParams, HTTP_METHOD_GET, null, headers, validResponseContentTypes);
    }

    /**
     * DELETE with parameters only in the query; content is null, so getWebResponse never opens the
     * output stream.
     */
    public static <TUrlRequest, TResponse extends AbstractHttpResponse> TResponse deleteForJson(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull TUrlRequest urlRequest, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeRequestForJson(responseClass, url, urlRequest, httpParams, HTTP_METHOD_DELETE, null, headers, validResponseContentTypes);
    }

    public static <TResponse extends AbstractHttpResponse> TResponse deleteForJson(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeRequestForJson(responseClass, url, urlQueryParams, httpParams, HTTP_METHOD_DELETE, null, headers, validResponseContentTypes);
    }

    /**
     * DELETE that also sends a body: request is turned into JSON by gson on the calling thread,
     * and Content-Type defaults to application/json;charset=UTF-8 unless the caller set one.
     */
    public static <TUrlRequest, TRequest, TResponse extends AbstractHttpResponse> TResponse deleteJsonForJson(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull TUrlRequest urlRequest, @NonNull TRequest request, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeJsonRequestForJson(responseClass, url, urlRequest, httpParams, HTTP_METHOD_DELETE, gson.toJson(request), headers, validResponseContentTypes);
    }

    public static <TRequest, TResponse extends AbstractHttpResponse> TResponse deleteJsonForJson(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull TRequest request, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeJsonRequestForJson(responseClass, url, urlQueryParams, httpParams, HTTP_METHOD_DELETE, gson.toJson(request), headers, validResponseContentTypes);
    }

    public static <TUrlRequest, TResponse extends AbstractHttpResponse> HttpFuture<TResponse> deleteForJsonAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull TUrlRequest urlRequest, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeRequestForJsonAsync(responseClass, url, urlRequest, httpParams, HTTP_METHOD_DELETE, null, headers, validResponseContentTypes);
    }

    public static <TResponse extends AbstractHttpResponse> HttpFuture<TResponse> deleteForJsonAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeRequestForJsonAsync(responseClass, url, urlQueryParams, httpParams, HTTP_METHOD_DELETE, null, headers, validResponseContentTypes);
    }

    public static <TUrlRequest, TRequest, TResponse extends AbstractHttpResponse> HttpFuture<TResponse> deleteJsonForJsonAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull TUrlRequest urlRequest, @NonNull TRequest request, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeJsonRequestForJsonAsync(responseClass, url, urlRequest, httpParams, HTTP_METHOD_DELETE, gson.toJson(request), headers, validResponseContentTypes);
    }

    public static <TRequest, TResponse extends AbstractHttpResponse> HttpFuture<TResponse> deleteJsonForJsonAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull TRequest request, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeJsonRequestForJsonAsync(responseClass, url, urlQueryParams, httpParams, HTTP_METHOD_DELETE, gson.toJson(request), headers, validResponseContentTypes);
    }

    public static <TUrlRequest, TRequest, TResponse extends AbstractHttpResponse> TResponse postJsonForJson(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull TUrlRequest urlRequest, @NonNull TRequest request, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeJsonRequestForJson(responseClass, url, urlRequest, httpParams, HTTP_METHOD_POST, gson.toJson(request), headers, validResponseContentTypes);
    }

    public static <TRequest, TResponse extends AbstractHttpResponse> TResponse postJsonForJson(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull TRequest request, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeJsonRequestForJson(responseClass, url, urlQueryParams, httpParams, HTTP_METHOD_POST, gson.toJson(request), headers, validResponseContentTypes);
    }

    /**
     * gson.toJson runs before submission, so changes to request after this call returns do not
     * affect the body that is sent.
     */
    public static <TUrlRequest, TRequest, TResponse extends AbstractHttpResponse> HttpFuture<TResponse> postJsonForJsonAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull TUrlRequest urlRequest, @NonNull TRequest request, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeJsonRequestForJsonAsync(responseClass, url, urlRequest, httpParams, HTTP_METHOD_POST, gson.toJson(request), headers, validResponseContentTypes);
    }

    public static <TRequest, TResponse extends AbstractHttpResponse> HttpFuture<TResponse> postJsonForJsonAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull TRequest request, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeJsonRequestForJsonAsync(responseClass, url, urlQueryParams, httpParams, HTTP_METHOD_POST, gson.toJson(request), headers, validResponseContentTypes);
    }

    /**
     * PUT without a body: only the query string and headers are sent.
     */
    public static <TResponse extends AbstractHttpResponse> TResponse putForJson(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeRequestForJson(responseClass, url, urlQueryParams, httpParams, HTTP_METHOD_PUT, null, headers, validResponseContentTypes);
    }

    /**
     * PUT with a JSON body built from request and a query built from urlRequest's exposed fields.
     */
    public static <TUrlRequest, TRequest, TResponse extends AbstractHttpResponse> TResponse putJsonForJson(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull TUrlRequest urlRequest, @NonNull TRequest request, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeJsonRequestForJson(responseClass, url, urlRequest, httpParams, HTTP_METHOD_PUT, gson.toJson(request), headers, validResponseContentTypes);
    }

    public static <TRequest, TResponse extends AbstractHttpResponse> TResponse putJsonForJson(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull TRequest request, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeJsonRequestForJson(responseClass, url, urlQueryParams, httpParams, HTTP_METHOD_PUT, gson.toJson(request), headers, validResponseContentTypes);
    }

    /**
     * Despite taking a request object, this sends no body: the object goes through
     * getUrlEncodedString and ends up in the query string.
     */
    public static <TRequest, TResponse extends AbstractHttpResponse> HttpFuture<TResponse> putForJsonAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull TRequest request, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeRequestForJsonAsync(responseClass, url, request, httpParams, HTTP_METHOD_PUT, null, headers, validResponseContentTypes);
    }

    public static <TResponse extends AbstractHttpResponse> HttpFuture<TResponse> putForJsonAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeRequestForJsonAsync(responseClass, url, urlQueryParams, httpParams, HTTP_METHOD_PUT, null, headers, validResponseContentTypes);
    }

    public static <TUrlRequest, TRequest, TResponse extends AbstractHttpResponse> HttpFuture<TResponse> putJsonForJsonAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull TUrlRequest urlRequest, @NonNull TRequest request, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeJsonRequestForJsonAsync(responseClass, url, urlRequest, httpParams, HTTP_METHOD_PUT, gson.toJson(request), headers, validResponseContentTypes);
    }

    public static <TRequest, TResponse extends AbstractHttpResponse> HttpFuture<TResponse> putJsonForJsonAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull TRequest request, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeJsonRequestForJsonAsync(responseClass, url, urlQueryParams, httpParams, HTTP_METHOD_PUT, gson.toJson(request), headers, validResponseContentTypes);
    }

    /**
     * Streams the file as one or more multipart parts of raw bytes, each holding at most
     * MULTIPART_MAX_PART_SIZE_BYTES of data. The part header is built once up front, which throws
     * FileNotFoundException right away for a missing file, before any connection is opened.
     */
    public static <TResponse extends AbstractHttpResponse> TResponse postMultipartBinaryFileForJson(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull File file, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) throws FileNotFoundException {
        final byte[] formTemplateBytes = getMultipartFileFormTemplate(file, HEADER_CONTENT_TYPE_BINARY);

        // The anonymous writer keeps seekOffset between calls, so each writePart call resumes
        // where the previous part stopped; one writer instance belongs to this single request.
        return postMultipartAbstractFileForJson(responseClass, url, file, new IMultiPartWriter() {
            private long seekOffset = 0;
            @Override
            public boolean writePart(@NonNull DataOutputStream writer) throws IOException {
                try {
                    // Every part repeats the same Content-Disposition and Content-Type lines
                    // before its data.
                    writer.write(formTemplateBytes, 0, formTemplateBytes.length);

                    // The file is reopened per part and positioned at seekOffset through its
                    // channel instead of being held open across parts; try-with-resources closes
                    // it when the part ends.
                    try (FileInputStream fileReader = new FileInputStream(file)) {
                        fileReader.getChannel().position(seekOffset);
                        byte[] data = new byte[256];
                        // Counts down the part budget; each read asks for the smaller of the
                        // 256-byte buffer and what is left, so a part stops at exactly 1,048,576
                        // bytes.
                        long maxRead = MULTIPART_MAX_PART_SIZE_BYTES;
                        int bytesRead;
                        while(maxRead > 0) {
                            bytesRead = fileReader.read(data, 0, data.length < maxRead ? data.length : (int)maxRead);
                            // End of file ends the loop with false, telling
                            // getMultiPartWebResponse to close the body. Example: a 2,621,440-byte
                            // file gives parts of 1,048,576, 1,048,576 and 524,288 bytes, the
                            // first two returning true; a file of exactly 1,048,576 bytes returns
                            // true once and then produces a second part holding only its headers.
                            if(bytesRead > 0) {
                                seekOffset += bytesRead;
                                writer.write(data, 0, bytesRead);
                                maxRead -= bytesRead;
                            } else
                                return false;
                        }

                        // Reached only when the budget is used up, signalling that another part
                        // should follow.
                        return true;
                    }
                } catch (FileNotFoundException e) {
                    // getCanonicalPath can itself throw, so the path is logged when possible and a
                    // plain message otherwise; the rethrown exception is an IOException, which
                    // getAbstractWebResponse turns into a result with a null status code.
                    try {
                        logError("File does not exist: %1$s", file.getCanonicalPath());
                    } catch (Exception fe) {
                        logError("File does not exist");
                    }
                    throw e;
                }
            }
        }, httpParams, headers, validResponseContentTypes);
    }

    /**
     * Same part scheme as the binary upload, but file bytes are base64-encoded through the
     * project's Base64 class and each part declares application/base64.
     */
    public static <TResponse extends AbstractHttpResponse> TResponse postMultipartBase64FileForJson(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull File file, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) throws FileNotFoundException {
        final byte[] formTemplateBytes = getMultipartFileFormTemplate(file, HEADER_CONTENT_TYPE_BASE64);

        return postMultipartAbstractFileForJson(responseClass, url, file, new IMultiPartWriter() {
            private long seekOffset = 0;
            @Override
            public boolean writePart(@NonNull DataOutputStream writer) throws IOException {
                try {
                    writer.write(formTemplateBytes, 0, formTemplateBytes.length);

                    try (FileInputStream fileReader = new FileInputStream(file)) {
                        fileReader.getChannel().position(seekOffset);
                        // 243 is a multiple of three and 324 is 243 * 4 / 3, so a full 243-byte
                        // read forms 81 groups of three bytes and fills the 324-byte output array
                        // exactly.
                        byte[] data = new byte[243];    // little trick to avoid 'special' chars during/after encoding
                        byte[] encoded = new byte[324];
                        // The budget counts input bytes, so 786,432 raw bytes per part.
                        long maxRead = MULTIPART_MAX_PART_SIZE_BASE64;
                        int bytesRead;
                        Pair<Integer, Integer> result;
                        while(maxRead > 0) {
                            bytesRead = fileReader.read(data, 0, data.length < maxRead ? data.length : (int)maxRead);
                            // Of the returned pair, first advances the file offset and second is
                            // the number of encoded bytes written out; a non-positive first ends
                            // the upload with false.
                            result = Base64.encode(data, 0, bytesRead, encoded, 0, encoded.length);
                            if(result.first > 0) {
                                seekOffset += result.first;
                                writer.write(encoded, 0, result.second);
                                // The budget drops by the bytes read, not by the encoded length;
                                // 786,432 / 243 is 3,236 full reads plus a final read of 84 bytes.
                                maxRead -= bytesRead;
                            } else
                                return false;
                        }

                        return true;
                    }
                } catch (FileNotFoundException e) {
                    logError("File does not exist: %1$s", file.getCanonicalPath());
                    throw e;
                }
            }
        }, httpParams, headers, validResponseContentTypes);
    }

    /**
     * Shared by both file uploads: it sets JSON as the default Accept, picks a fresh boundary,
     * sends the body with POST and an empty query, and parses the reply as JSON. A caller-supplied
     * headers map or set of types is changed in place, so the caller sees the added entries
     * afterward.
     */
    private static <TResponse extends AbstractHttpResponse> TResponse postMultipartAbstractFileForJson(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull File file, @NonNull IMultiPartWriter multiPartWriter, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        if(headers == null)
            headers = new HashMap<>();

        // Accept is only a default; a value already in headers stays.
        headers.putIfAbsent(HEADER_ACCEPT, HEADER_CONTENT_TYPE_JSON_UTF8);
        // The boundary goes into the Content-Type header and into every marker written by
        // getMultiPartWebResponse, so both use this one value.
        String partBoundary;
        synchronized (MULTIPART_BOUNDARY_FORMAT) {
            partBoundary = MULTIPART_BOUNDARY_FORMAT.format(new Date());
        }
        // putIfAbsent keeps a Content-Type already in headers, while the body is still framed with
        // partBoundary.
        headers.putIfAbsent(HEADER_CONTENT_TYPE, String.format(HEADER_CONTENT_TYPE_MULTIPART_FORMAT, partBoundary));

        if(validResponseContentTypes == null)
            validResponseContentTypes = new HashSet<>();

        // JSON types are added to whatever the caller allowed, so a reply passes if its
        // Content-Type equals any entry exactly.
        validResponseContentTypes.add(HEADER_CONTENT_TYPE_JSON_UTF8);
        validResponseContentTypes.add(HEADER_CONTENT_TYPE_JSON);
        // Multipart requests carry nothing in the query; an empty string is passed as the encoded
        // query.
        HttpURLConnection connection = createConnection(HTTP_METHOD_POST, url,"", httpParams, headers);
        WebResponseAttributes raw = getMultiPartWebResponse(connection, partBoundary, multiPartWriter, validResponseContentTypes);
        if(connection != null)
            connection.disconnect();

        // Unlike getRaw and getHtml, the result goes through parseJsonResponse, so a JSON body
        // fills responseClass fields.
        return parseJsonResponse(responseClass, raw);
    }

    /**
     * Builds the per-part header: Content-Disposition with the file name as both field name and
     * filename, then the Content-Type line and the blank line that separates headers from data.
     * For a file named a.bin with binary content: Content-Disposition: form-data; name="a.bin";
     * filename="a.bin" CRLF Content-Type: application/octet-stream CRLF CRLF.
     */
    private static byte[] getMultipartFileFormTemplate(@NonNull File file, @NonNull String cntType) throws FileNotFoundException {
        if (file.exists()) {
            return String.format("Content-Disposition: form-data; name=\"%1$s\"; filename=\"%1$s\"%4$s%2$s: %3$s%4$s%4$s",
                    file.getName(),
                    HEADER_CONTENT_TYPE,
                    cntType,
                    "\r\n").getBytes(StandardCharsets.UTF_8);
        } else {
            try {
                logError("File does not exist: %1$s", file.getCanonicalPath());
            } catch (Exception e) {
                logError("File does not exist");
            }
            // Thrown with no message; callers of the synchronous uploads see it from this template
            // step, before any connection exists.
            throw new FileNotFoundException();
        }
    }

    /**
     * Here the FileNotFoundException is thrown inside the Callable, so a missing file is reported
     * through the Future (as an ExecutionException from get) instead of from this call.
     */
    public static <TResponse extends AbstractHttpResponse> HttpFuture<TResponse> postMultipartBinaryFileForJsonAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull File file, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return new HttpFuture<>(asyncExec.submit(new Callable<TResponse>() {
            @Override
            public TResponse call() throws FileNotFoundException {
                return postMultipartBinaryFileForJson(responseClass, url, file, httpParams, headers, validResponseContentTypes);
            }
        }), responseClass, httpParams.getTimeoutMillis());
    }

    public static <TResponse extends AbstractHttpResponse> HttpFuture<TResponse> postMultipartBase64FileForJsonAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull File file, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return new HttpFuture<>(asyncExec.submit(new Callable<TResponse>() {
            @Override
            public TResponse call() throws FileNotFoundException {
                return postMultipartBase64FileForJson(responseClass, url, file, httpParams, headers, validResponseContentTypes);
            }
        }), responseClass, httpParams.getTimeoutMillis());
    }

    /**
     * GET for HTML with the query built from the object's exposed fields.
     */
    public static <TUrlRequest, TResponse extends AbstractHttpResponse> TResponse getHtml(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull TUrlRequest urlRequest, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return getHtml(responseClass, url, getUrlEncodedString(urlRequest), httpParams, headers, validResponseContentTypes);
    }

    /**
     * GET that asks for text/html and accepts only text/html or text/html;charset=UTF-8, plus
     * caller entries, as the reply type; the body is stored unparsed via rawToHttpResponse.
     */
    public static <TResponse extends AbstractHttpResponse> TResponse getHtml(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        if(headers == null)
            headers = new HashMap<>();

        // Accept is only a default; a caller's own Accept entry is kept.
        headers.putIfAbsent(HEADER_ACCEPT, HEADER_CONTENT_TYPE_HTML);

        if(validResponseContentTypes == null)
            validResponseContentTypes = new HashSet<>();

        validResponseContentTypes.add(HEADER_CONTENT_TYPE_HTML);
        validResponseContentTypes.add(HEADER_CONTENT_TYPE_HTML_UTF8);

        HttpURLConnection connection = createConnection(HTTP_METHOD_GET, url, urlQueryParams, httpParams, headers);
        WebResponseAttributes raw = getWebResponse(connection, "", validResponseContentTypes);
        if(connection != null)
            connection.disconnect();

        return rawToHttpResponse(responseClass, raw);
    }

    public static <TUrlRequest, TResponse extends AbstractHttpResponse> HttpFuture<TResponse> getHtmlAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull TUrlRequest urlRequest, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return getHtmlAsync(responseClass, url, getUrlEncodedString(urlRequest), httpParams, headers, validResponseContentTypes);
    }

    /**
     * Runs getHtml on a pool thread; the headers map and type set are filled in on that thread.
     */
    public static <TResponse extends AbstractHttpResponse> HttpFuture<TResponse> getHtmlAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull HttpRequestParams httpParams, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return new HttpFuture<>(asyncExec.submit(new Callable<TResponse>() {
            @Override
            public TResponse call() {
                return getHtml(responseClass, url, urlQueryParams, httpParams, headers, validResponseContentTypes);
            }
        }), responseClass, httpParams.getTimeoutMillis());
    }

    /**
     * Object overload: adds the JSON Content-Type default, then the next step encodes the object
     * into the query. content is the JSON already produced by the public caller.
     */
    private static <TResponse extends AbstractHttpResponse> TResponse placeJsonRequestForJson(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull Object request, @NonNull HttpRequestParams httpParams, @NonNull String httpMethod, String content, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        if(headers == null)
            headers = new HashMap<>();

        headers.putIfAbsent(HEADER_CONTENT_TYPE, HEADER_CONTENT_TYPE_JSON_UTF8);
        return placeRequestForJson(responseClass, url, request, httpParams, httpMethod, content, headers, validResponseContentTypes);
    }

    private static <TResponse extends AbstractHttpResponse> TResponse placeJsonRequestForJson(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull HttpRequestParams httpParams, @NonNull String httpMethod, String content, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        if(headers == null)
            headers = new HashMap<>();

        headers.putIfAbsent(HEADER_CONTENT_TYPE, HEADER_CONTENT_TYPE_JSON_UTF8);
        return placeRequestForJson(responseClass, url, urlQueryParams, httpParams, httpMethod, content, headers, validResponseContentTypes);
    }

    /**
     * Content-Type is added on the calling thread before the request is queued; Accept is added
     * later on the worker thread inside placeRequestForJson.
     */
    private static <TResponse extends AbstractHttpResponse> HttpFuture<TResponse> placeJsonRequestForJsonAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull Object request, @NonNull HttpRequestParams httpParams, @NonNull String httpMethod, String content, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        if(headers == null)
            headers = new HashMap<>();

        headers.putIfAbsent(HEADER_CONTENT_TYPE, HEADER_CONTENT_TYPE_JSON_UTF8);
        return placeRequestForJsonAsync(responseClass, url, request, httpParams, httpMethod, content, headers, validResponseContentTypes);
    }

    private static <TResponse extends AbstractHttpResponse> HttpFuture<TResponse> placeJsonRequestForJsonAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull HttpRequestParams httpParams, @NonNull String httpMethod, String content, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        if(headers == null)
            headers = new HashMap<>();

        headers.putIfAbsent(HEADER_CONTENT_TYPE, HEADER_CONTENT_TYPE_JSON_UTF8);
        return placeRequestForJsonAsync(responseClass, url, urlQueryParams, httpParams, httpMethod, content, headers, validResponseContentTypes);
    }

    private static <TResponse extends AbstractHttpResponse> TResponse placeRequestForJson(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull Object request, @NonNull HttpRequestParams httpParams, @NonNull String httpMethod, String content, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeRequestForJson(responseClass, url, getUrlEncodedString(request), httpParams, httpMethod, content, headers, validResponseContentTypes);
    }

    /**
     * Central JSON path: Accept defaults to application/json;charset=UTF-8, the connection is
     * built, the body sent and the reply parsed, then the connection is disconnected. If
     * createConnection failed, the result is still an object, with a null status code and empty
     * raw text.
     */
    private static <TResponse extends AbstractHttpResponse> TResponse placeRequestForJson(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull HttpRequestParams httpParams, @NonNull String httpMethod, String content, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        if(headers == null)
            headers = new HashMap<>();

        headers.putIfAbsent(HEADER_ACCEPT, HEADER_CONTENT_TYPE_JSON_UTF8);
        HttpURLConnection connection = createConnection(httpMethod, url, urlQueryParams, httpParams, headers);
        TResponse response = getJsonWebResponse(responseClass, connection, content, validResponseContentTypes);
        if(connection != null)
            connection.disconnect();

        return response;
    }

    private static <TResponse extends AbstractHttpResponse> HttpFuture<TResponse> placeRequestForJsonAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull Object request, @NonNull HttpRequestParams httpParams, @NonNull String httpMethod, String content, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return placeRequestForJsonAsync(responseClass, url, getUrlEncodedString(request), httpParams, httpMethod, content, headers, validResponseContentTypes);
    }

    /**
     * Everything after query encoding, including adding Accept to headers, runs on the pool
     * thread.
     */
    private static <TResponse extends AbstractHttpResponse> HttpFuture<TResponse> placeRequestForJsonAsync(@NonNull Class<? extends TResponse> responseClass, @NonNull String url, @NonNull String urlQueryParams, @NonNull HttpRequestParams httpParams, @NonNull String httpMethod, String content, Map<String, String> headers, HashSet<String> validResponseContentTypes) {
        return new HttpFuture<>(asyncExec.submit(new Callable<TResponse>() {
            @Override
            public TResponse call() {
                return placeRequestForJson(responseClass, url, urlQueryParams, httpParams, httpMethod, content, headers, validResponseContentTypes);
            }
        }), responseClass, httpParams.getTimeoutMillis());
    }

    /**
     * Adds both JSON content types to the allowed set, so a JSON call never runs without a
     * content-type check.
     */
    private static <TResponse extends AbstractHttpResponse> TResponse getJsonWebResponse(@NonNull Class<? extends TResponse> responseClass, HttpURLConnection connection, String content, HashSet<String> validResponseContentTypes) {
        if(validResponseContentTypes == null)
            validResponseContentTypes = new HashSet<>();

        validResponseContentTypes.add(HEADER_CONTENT_TYPE_JSON_UTF8);
        validResponseContentTypes.add(HEADER_CONTENT_TYPE_JSON);
        return parseJsonResponse(responseClass, getWebResponse(connection, content, validResponseContentTypes));
    }

    /**
     * Returns null instead of throwing on any failure, such as an unparsable base URL
     * (HttpUrl.parse gives null and requireNonNull throws) or a failure opening the connection;
     * each caller treats null as a failed request.
     */
    private static HttpURLConnection createConnection(@NonNull String httpMethod, @NonNull String baseUrl, @NonNull String urlQueryParams, @NonNull HttpRequestParams httpParams, Map<String, String> headers) {
        try {
            // encodedQuery replaces any query already in baseUrl with urlQueryParams, which is
            // taken as already percent-encoded text, so getUrlEncodedString output passes through
            // as is.
            URI uri = Objects.requireNonNull(HttpUrl.parse(baseUrl)).newBuilder().encodedQuery(urlQueryParams).build().uri();
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setRequestProperty(HEADER_USER_AGENT, httpParams.getUserAgent());
            connection.setRequestMethod(httpMethod);
            // The connect and read phases are bounded by this value. The async wrappers also hand
            // the same value to HttpFuture.
            connection.setConnectTimeout(httpParams.getTimeoutMillis());
            connection.setReadTimeout(httpParams.getTimeoutMillis());
            connection.setRequestProperty(HEADER_CONNECTION, httpParams.isKeepAlive() ? HEADER_CONNECTION_KEEP_ALIVE : HEADER_CONNECTION_CLOSE);
            // Caller headers are applied last, and setRequestProperty replaces an existing value,
            // so an entry for User-Agent or Connection here overrides the ones set from
            // httpParams.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            return connection;
        } catch (Exception e) {
            logError("Cannot create URL connection: %1$s", e.getMessage());
            return null;
        }
    }

    /**
     * Copies status, raw body text, headers and elapsed time into a new instance made by the
     * no-argument constructor; no JSON parsing happens. A class without an accessible no-argument
     * constructor leads to IllegalArgumentException carrying the class name.
     */
    private static <TResponse extends AbstractHttpResponse> TResponse rawToHttpResponse(@NonNull Class<? extends TResponse> responseClass, @NonNull WebResponseAttributes raw) {
        try {
            AbstractHttpResponse httpResponse = responseClass.getDeclaredConstructor().newInstance();
            httpResponse.setHttpStatusCode(raw.getHttpStatusCode());
            httpResponse.setRaw(raw.getRawResponse());
            httpResponse.setHeaders(raw.getHeaders());
            httpResponse.setElapsedMillis(raw.getElapsedMillis());
            return (TResponse)httpResponse;
        } catch (Exception e) {
            throw new IllegalArgumentException(responseClass.getName());
        }
    }

    /**
     * Gson is tried only when a status code exists; a null status means the request never got a
     * reply (I/O error or no connection), and raw then holds an error message or nothing.
     */
    private static <TResponse extends AbstractHttpResponse> TResponse parseJsonResponse(Class<? extends TResponse> responseClass, WebResponseAttributes raw) {
        AbstractHttpResponse httpResponse = null;
        try {
            if (raw.getHttpStatusCode() != null) {
                // gson.fromJson returns null for null or empty text, so a 404 whose body was
                // dropped on a content-type mismatch falls through to the default instance below.
                httpResponse = gson.fromJson(raw.getRawResponse(), responseClass);
            }
        } catch (Exception e) {
            // Parse failures are logged and swallowed; the response is then built from the
            // constructor, so callers still get status, raw text and headers.
            logError("Cannot deserialize JSON: %1$s", e.getMessage());
        }

        try {
            if (httpResponse == null) {
                httpResponse = responseClass.getDeclaredConstructor().newInstance();
            }
            // These setters run after Gson, so the transfer's status, raw text, headers and
            // elapsed time are set last, after whatever the body contained.
            httpResponse.setHttpStatusCode(raw.getHttpStatusCode());
            httpResponse.setRaw(raw.getRawResponse());
            httpResponse.setHeaders(raw.getHeaders());
            httpResponse.setElapsedMillis(raw.getElapsedMillis());
            return (TResponse)httpResponse;
        } catch (Exception e) {
            throw new IllegalArgumentException(responseClass.getName());
        }
    }

    /**
     * Body writer for plain requests: null or empty content sends no body at all, and setDoOutput
     * is only turned on when there is something to write. The full body text is logged at info
     * level.
     */
    private static WebResponseAttributes getWebResponse(HttpURLConnection connection, String content, Iterable<String> validResponseContentTypes) {
        return getAbstractWebResponse(connection, new IBodyWriter() {
            @Override
            public void writeBody(HttpURLConnection conn, int id) throws IOException {
                if (content != null && !content.isEmpty()) {
                    logInfo("[%2$d] Posting HTTP: %1$s", content, id);
                    conn.setDoOutput(true);
                    // OutputStreamWriter without a charset uses the platform default charset;
                    // closing it ends the body before getAbstractWebResponse asks for the response
                    // code.
                    try (OutputStreamWriter w = new OutputStreamWriter(conn.getOutputStream())) {
                        w.write(content);
                    }
                }
            }
        }, validResponseContentTypes);
    }

    /**
     * Frames the parts produced by multiPartWriter: the opening marker, the first part, then a
     * separating marker before each further part while writePart keeps returning true, and finally
     * the closing marker. With boundary B the body reads --B CRLF part1 CRLF --B CRLF part2 CRLF
     * --B-- CRLF.
     */
    private static WebResponseAttributes getMultiPartWebResponse(HttpURLConnection connection, @NonNull String partBoundary, @NonNull IMultiPartWriter multiPartWriter, HashSet<String> validResponseContentTypes) {
        return getAbstractWebResponse(connection, new IBodyWriter() {
            @Override
            public void writeBody(HttpURLConnection conn, int id) throws IOException {
                logInfo("[%1$d] Posting multipart content", id);
                // Written before the first part; later parts are preceded by a line break and the
                // boundary.
                byte[] boundaryMarker = String.format("--%1$s%2$s",
                        partBoundary, "\r\n").getBytes(StandardCharsets.UTF_8);
                byte[] nextBoundaryMarker = String.format("%2$s--%1$s%2$s",
                        partBoundary, "\r\n").getBytes(StandardCharsets.UTF_8);

                // The closing delimiter adds -- after the boundary, which marks the end of the
                // multipart body.
                byte[] closingBoundaryMarker = String.format("%2$s--%1$s--%2$s",
                        partBoundary, "\r\n").getBytes(StandardCharsets.UTF_8);

                boolean isNextPart;
                // The DataOutputStream closes the connection's output stream at the end of the
                // try, finishing the upload before the response is read.
                try (DataOutputStream w = new DataOutputStream(conn.getOutputStream())) {
                    w.write(boundaryMarker, 0, boundaryMarker.length);
                    // writePart is called at least once, so even an empty file sends one part with
                    // its headers and no data.
                    isNextPart = multiPartWriter.writePart(w);
                    while(isNextPart) {
                        w.write(nextBoundaryMarker, 0, nextBoundaryMarker.length);
                        isNextPart = multiPartWriter.writePart(w);
                    }

                    w.write(closingBoundaryMarker, 0, closingBoundaryMarker.length);
                }
            }
        }, validResponseContentTypes);
    }

    /**
     * Shared send-and-read core. Only HTTP 200 counts as success; any other status, a 200 with the
     * wrong content type and a 200 with an empty body go through WebRequestException to the error
     * branch, which still returns a record with that status. I/O failures return a record with a
     * null status and the exception message as raw text; these cases are returned, not thrown.
     */
    private static WebResponseAttributes getAbstractWebResponse(HttpURLConnection connection, IBodyWriter bodyWriter, Iterable<String> validResponseContentTypes) {
        // A null connection means createConnection failed; the shared UNDEFINED record has a null
        // status, empty raw text and no headers, and no request id is drawn.
        if(connection == null)
            return WebResponseAttributes.UNDEFINED;

        final int uid = webRequestIdx.incrementAndGet();
        logInfo("Sending web request [%3$d] to: %1$s %2$s", connection.getURL().toString(), connection.getRequestMethod(), uid);
        // elapsedRealtime is monotonic, so the timing is not affected by wall-clock changes.
        long startTs = SystemClock.elapsedRealtime();
        BufferedReader br = null;
        BufferedReader errBr = null;
        try {
            // The body is written before getResponseCode, which sends the request if needed and
            // reads the status line.
            bodyWriter.writeBody(connection, uid);

            int code = connection.getResponseCode();
            // Example: 201 or 204 are not HTTP_OK, so they are reported through the error branch
            // like a 4xx or 5xx status.
            if (code == HttpURLConnection.HTTP_OK) {
                // Elapsed time is taken before the body is read, so it covers sending the request
                // and getting the status, not downloading the body.
                int elapsed = (int) (SystemClock.elapsedRealtime() - startTs);
                logInfo("Web request [%2$d] has succeeded with status code %1$d", code, uid);

                if (validResponseContentTypes != null) {
                    boolean isValidResponseContentType = false;
                    String contType = connection.getContentType();
                    for (String c : validResponseContentTypes) {
                        // Matching is exact and case-sensitive: a header of application/json;
                        // charset=utf-8 equals neither application/json nor
                        // application/json;charset=UTF-8, and a missing Content-Type never
                        // matches.
                        if (contType != null && contType.equals(c)) {
                            isValidResponseContentType = true;
                            break;
                        }
                    }

                    if (!isValidResponseContentType)
                        throw new WebRequestException(code, "Web request [%1$d]: Content type mismatched", uid);
                }

                br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                // Collectors.joining() with no separator drops the line breaks: a body with line a
                // followed by line b becomes ab.
                String content = br.lines().collect(Collectors.joining());
                // A 200 with an empty body is treated as a failure; in the catch branch the error
                // stream is read, and when getErrorStream returns null the raw text stays empty.
                if (!content.isEmpty()) {
                    logInfo("Web request [%2$d]: Received HTTP response: %1$s", content, uid);
                    HashMap<String, String> responseHeaders = new HashMap<>();
                    // getHeaderField(key) returns only the last value of a repeated header, so
                    // several Set-Cookie lines collapse to one entry.
                    for (String key : connection.getHeaderFields().keySet()) {
                        responseHeaders.put(key, connection.getHeaderField(key));
                    }

                    return new WebResponseAttributes(code, content, responseHeaders, elapsed);
                }

                throw new WebRequestException(code, "Web request [%1$d]: Invalid server response - no body", uid);
            }

            // WebRequestException(code) has no message, so an error reply that fails the
            // content-type check below ends with null raw text.
            throw new WebRequestException(code);
        } catch (IOException e) {
            // Covers connect and read timeouts, unknown hosts, write failures in the body writers
            // and a FileNotFoundException from a multipart writer; the status is null, so
            // parseJsonResponse skips Gson.
            int elapsed = (int) (SystemClock.elapsedRealtime() - startTs);
            logError("Web request [%2$d] has failed: %1$s", e.getMessage(), uid);
            return new WebResponseAttributes(null, e.getMessage(), null, elapsed);
        } catch (WebRequestException e) {
            // Non-200 statuses and the success-path checks above land here with the connection
            // already past its status line, so its headers can still be read.
            int elapsed = (int) (SystemClock.elapsedRealtime() - startTs);
            logWarn("Web request [%2$d] has failed with status code %1$d", e.getHttpStatusCode(), uid);
            HashMap<String, String> errHeaders = new HashMap<>();
            // Headers of the error reply are collected the same way as on success, one value per
            // name.
            for (String key : connection.getHeaderFields().keySet()) {
                errHeaders.put(key, connection.getHeaderField(key));
            }

            // Without an allowed set (getRaw), the error body is read whatever its type; with one,
            // a mismatch returns the exception message instead of the body.
            if (validResponseContentTypes != null) {
                boolean isValidResponseContentType = false;
                String contType = connection.getContentType();
                for (String c : validResponseContentTypes) {
                    if (contType != null && contType.equals(c)) {
                        isValidResponseContentType = true;
                        break;
                    }
                }

                if (!isValidResponseContentType) {
                    logError("Web request [%1d]: Error response content type mismatched", uid);
                    return new WebResponseAttributes(e.getHttpStatusCode(), e.getMessage(), errHeaders, elapsed);
                }
            }

            String errContent = "";
            // getErrorStream can be null, for instance when the server sent no error body; raw is
            // then the empty string.
            InputStream errStream = connection.getErrorStream();
            if (errStream != null) {
                errBr = new BufferedReader(new InputStreamReader(errStream, StandardCharsets.UTF_8));
                errContent = errBr.lines().collect(Collectors.joining());
            }

            logWarn("Web request [%2$d]: Received HTTP error response: %1$s", errContent, uid);
            return new WebResponseAttributes(e.getHttpStatusCode(), errContent, errHeaders, elapsed);
        } finally {
            // Readers are closed quietly; closing a reader also closes the connection stream it
            // wraps, before the caller disconnects.
            if (br != null)
                try {
                    br.close();
                } catch (Exception e) {
                }

            if (errBr != null)
                try {
                    errBr.close();
                } catch (Exception e) {
                }
        }
    }

    /**
     * The three log helpers pass args through String.format, so the message is a format string;
     * text from exceptions and bodies is passed as an argument, never as the format.
     */
    private static void logInfo(String message, Object... args) {
        Log.i(TAG, String.format(message, args));
    }

    private static void logWarn(String message, Object... args) {
        Log.w(TAG, String.format(message, args));
    }

    private static void logError(String message, Object... args) {
        Log.e(TAG, String.format(message, args));
    }

    private static String getUrlEncodedString(@NonNull Object requestParams) {
        StringBuilder encodedParamsBuilder = new StringBuilder();

        Field[] flds = requestParams.getClass().getDeclaredFields();
        String delim = "";
        for (Field f : flds) {
            int np = Modifier.PUBLIC;
            // (modifiers | PUBLIC) == PUBLIC holds only when no bit other than PUBLIC is set:
            // public String q passes, while public final String q has FINAL set and static String
            // q has STATIC set, so both are skipped.
            if ((f.getModifiers() | np) == np && f.isAnnotationPresent(Expose.class)) {
                try {
                    // Access failures here, and encoding errors below, are caught per field and
                    // logged; that field is skipped while the others still go into the string.
                    Object val = f.get(requestParams);
                    if (val != null && !val.toString().isEmpty()) {

                        String serName = "";
                        // Name choice: SerializedName.value if non-empty, else the first non-empty
                        // alternate, else the Java field name.
                        if (f.isAnnotationPresent(SerializedName.class)) {
                            SerializedName name = f.getAnnotation(SerializedName.class);
                            serName = Objects.requireNonNull(name).value();
                            if (serName.isEmpty()) {
                                for (String alt : name.alternate()) {
                                    if (alt != null && !alt.isEmpty()) {
                                        serName = alt;
                                        break;
                                    }
                                }
                            }
                        }

                        if (serName == null || serName.isEmpty())
                            serName = f.getName();

                        encodedParamsBuilder.append(delim);
                        // URLEncoder produces form encoding, where a space becomes +: a field
                        // serialized as q with value a b&c yields q=a+b%26c, and later fields are
                        // joined with &.
                        encodedParamsBuilder.append(URLEncoder.encode(serName, StandardCharsets.UTF_8.toString()));
                        encodedParamsBuilder.append('=');
                        encodedParamsBuilder.append(URLEncoder.encode(val.toString(), StandardCharsets.UTF_8.toString()));

                        delim = "&";
                    }
                } catch (Exception e) {
                    logError("Cannot serialize http request param: %1$s", e.getMessage());
                }
            }
        }

        // An object with no qualifying fields yields an empty string, which createConnection
        // passes on as the query.
        return encodedParamsBuilder.toString();
    }

    /**
     * Called once per part after the framing marker; returns true when another part should follow.
     * Implementations keep their own read position between calls.
     */
    private interface IMultiPartWriter {
        boolean writePart(@NonNull DataOutputStream writer) throws IOException;
    }

    /**
     * Writes the request body, if any, before the status is read; id is the request number used in
     * log lines.
     */
    private interface IBodyWriter {
        void writeBody(HttpURLConnection conn, int id) throws IOException;
    }

    /**
     * Immutable result of one exchange, passed from getAbstractWebResponse to the two response
     * builders. A null httpStatusCode marks a request that never got a status line.
     */
    private static final class WebResponseAttributes {
        /**
         * Shared record for a connection that could not be created: null status, empty raw text,
         * no headers, zero elapsed time.
         */
        public static final WebResponseAttributes UNDEFINED = new WebResponseAttributes(null, "", null, 0);
        private final Integer httpStatusCode;
        private final String rawResponse;
        private final Map<String, String> responseHeaders;
        /**
         * Milliseconds measured with elapsedRealtime, narrowed to int.
         */
        private final int elapsedMillis;

        public WebResponseAttributes(Integer httpStatusCode, String rawResponse, Map<String, String> responseHeaders, int elapsedMillis) {
            this.httpStatusCode = httpStatusCode;
            this.rawResponse = rawResponse;
            // Headers are copied into a new map and wrapped read-only, so later changes to the map
            // passed in do not reach this record; null becomes an empty map.
            this.responseHeaders = Collections.unmodifiableMap(responseHeaders == null ? new HashMap<>() : new HashMap<>(responseHeaders));
            this.elapsedMillis = elapsedMillis;
        }

        public Integer getHttpStatusCode() {
            return httpStatusCode;
        }

        public String getRawResponse() {
            return rawResponse;
        }

        public Map<String, String> getHeaders() {
            return responseHeaders;
        }

        public int getElapsedMillis() {
            return elapsedMillis;
        }
    }

    /**
     * Internal control flow: thrown inside getAbstractWebResponse to move an exchange with a known
     * status code into its error branch, and caught there.
     */
    private static final class WebRequestException extends Exception {
        private final int httpStatusCode;

        /**
         * Leaves the message null; used for plain non-200 statuses.
         */
        public WebRequestException(int httpStatusCode) {
            this.httpStatusCode = httpStatusCode;
        }

        /**
         * Formats the message with String.format: with uid 7, "Web request [%1$d]: Content type
         * mismatched" becomes Web request [7]: Content type mismatched.
         */
        public WebRequestException(int httpStatusCode, String message, Object... args) {
            super(String.format(message, args));
            this.httpStatusCode = httpStatusCode;
        }

        public int getHttpStatusCode() {
            return httpStatusCode;
        }
    }
}
