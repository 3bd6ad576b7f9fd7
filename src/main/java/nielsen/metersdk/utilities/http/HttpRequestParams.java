/*
 * Immutable settings for one HTTP request: user agent, timeout in milliseconds and a keep-alive
 * flag, compared by value.
 */
package nielsen.metersdk.utilities.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class HttpRequestParams {
    private final int timeoutMillis;
    private final boolean isKeepAlive;
    private final String userAgent;

    /**
     * userAgent must not be null, because hashCode and equals call methods on it.
     */
    public HttpRequestParams(@NonNull String userAgent, int timeoutMillis, boolean isKeepAlive) {
        this.userAgent = userAgent;
        this.timeoutMillis = timeoutMillis;
        this.isKeepAlive = isKeepAlive;
    }

    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    public boolean isKeepAlive() {
        return isKeepAlive;
    }

    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public int hashCode() {
        // Mixes all three fields, matching equals, so equal params hash the same.
        return timeoutMillis ^ (Boolean.valueOf(isKeepAlive).hashCode() * 7) ^ (userAgent.hashCode() * 31);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof HttpRequestParams)) {
            return false;
        }
        HttpRequestParams other = (HttpRequestParams)obj;
        return this.timeoutMillis == other.timeoutMillis
                && this.isKeepAlive == other.isKeepAlive
                && this.userAgent.equals(other.userAgent);
    }
}
