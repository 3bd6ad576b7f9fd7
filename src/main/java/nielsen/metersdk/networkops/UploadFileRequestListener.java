package nielsen.metersdk.networkops;

/**
 * Hears each step of a file upload.
 */
public interface UploadFileRequestListener {
    void onRequestStarted(int requestCode, int onTokenFetchedBehavior);

    void onRequestCompleted(ResponseBase responseBase, int requestCode, int onTokenFetchedBehavior);

    void onRequestError(Exception e, int requestCode, int onTokenFetchedBehavior);

    void onRetriesExpired(String e, int onTokenFetchedBehavior);

    void onInvalidToken();

    void onExpiredToken();

    void onNoFilesAvailable();
}
