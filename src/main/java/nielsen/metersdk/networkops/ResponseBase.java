package nielsen.metersdk.networkops;

/**
 * A server's answer to a request: the HTTP response code, the file that the request sent (null
 * when it sent none) and the number of bytes it sent.
 */
public class ResponseBase {
    private final int responseCode;
    private final String path;
    private final int payloadSize;

    public ResponseBase(int responseCode, String path, int payloadSize) {
        this.responseCode = responseCode;
        this.path = path;
        this.payloadSize = payloadSize;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getPath() {
        return path;
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    @Override
    public String toString() {
        return "responseCode: " + responseCode + ", path: " + path + ", payloadSize: " + payloadSize;
    }
}
