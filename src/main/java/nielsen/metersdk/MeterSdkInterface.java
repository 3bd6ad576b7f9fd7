package nielsen.metersdk;

/**
 * The app's side of the meter: what starts and stops it.
 */
public interface MeterSdkInterface {
    void start();

    void stop();
}
