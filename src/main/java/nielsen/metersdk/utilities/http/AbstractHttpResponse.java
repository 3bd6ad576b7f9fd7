/*
 * Holds the outcome of one HTTP exchange as mutable state: a status code that may be null, a
 * header map, the raw body text and the elapsed time in milliseconds. The header map is owned by
 * each instance and only ever filled by copying, so callers never share it. equals and hashCode
 * cover all four fields, so two responses with the same content compare equal.
 */
package nielsen.metersdk.utilities.http;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class AbstractHttpResponse {
    /**
     * Null means no status is known; HttpFuture stores null here when its wait ends without a
     * response.
     */
    private Integer httpStatusCode;
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private String raw;
    private int elapsedMillis;

    protected AbstractHttpResponse() {
    }

    /**
     * Copies the headers into this instance's own map, so a later setHeaders on either object
     * leaves the other unchanged.
     */
    protected AbstractHttpResponse(AbstractHttpResponse response) {
        this.httpStatusCode = response.httpStatusCode;
        this.httpHeaders.putAll(response.httpHeaders);
        this.raw = response.raw;
        this.elapsedMillis = response.elapsedMillis;
    }

    public Integer getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(Integer httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Replaces every existing header; a null map just empties the headers.
     */
    public void setHeaders(Map<String, String> headers) {
        this.httpHeaders.clear();
        if (headers != null) {
            this.httpHeaders.putAll(headers);
        }
    }

    /**
     * Lookup uses the exact key as stored, and an absent header gives "" rather than null.
     */
    public String getHeader(String header) {
        return httpHeaders.getOrDefault(header, "");
    }

    /**
     * Read-only view over the live map, so it reflects later setHeaders calls.
     */
    public Map<String, String> getHeaders() {
        return Collections.unmodifiableMap(httpHeaders);
    }

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public int getElapsedMillis() {
        return elapsedMillis;
    }

    public void setElapsedMillis(int elapsedMillis) {
        this.elapsedMillis = elapsedMillis;
    }

    @Override
    public int hashCode() {
        return (httpStatusCode == null ? 0 : httpStatusCode * 3)
                ^ (raw == null ? 0 : raw.hashCode() * 7)
                ^ elapsedMillis * 31 ^ httpHeaders.hashCode() * 5;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // The instanceof test admits any subclass, so instances of two different subclasses with
        // the same four fields are equal.
        if (!(obj instanceof AbstractHttpResponse)) {
            return false;
        }
        AbstractHttpResponse other = (AbstractHttpResponse) obj;
        return Objects.equals(this.httpStatusCode, other.httpStatusCode)
                && this.httpHeaders.equals(other.httpHeaders)
                && this.elapsedMillis == other.elapsedMillis
                && Objects.equals(this.raw, other.raw);
    }
}
