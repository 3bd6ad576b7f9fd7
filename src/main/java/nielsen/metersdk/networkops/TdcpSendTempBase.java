package nielsen.metersdk.networkops;

/**
 * A request that runs on the thread pool: runnable does the work and tells the request listener.
 */
public abstract class TdcpSendTempBase {
    protected UploadFileRequestListener requestListener;
    public Runnable runnable;

    public void setRequestListener(UploadFileRequestListener requestListener) {
        this.requestListener = requestListener;
    }
}
