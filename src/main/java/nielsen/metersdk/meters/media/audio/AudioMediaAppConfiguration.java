package nielsen.metersdk.meters.media.audio;

/**
 * What the audio side of an app's media measurement counts: whether its transport (media control)
 * notification counts as the app being watched or listened to out of the app.
 */
public class AudioMediaAppConfiguration {
    private static final AudioMediaAppConfiguration instance = new AudioMediaAppConfiguration(true);

    private final boolean transportNotification;

    public AudioMediaAppConfiguration(boolean transportNotification) {
        this.transportNotification = transportNotification;
    }

    public static AudioMediaAppConfiguration getInstance() {
        return instance;
    }

    public boolean isTransportNotification() {
        return transportNotification;
    }
}
