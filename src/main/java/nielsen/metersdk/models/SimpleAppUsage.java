package nielsen.metersdk.models;

/**
 * When a package's activities last came to the foreground, left it, stopped and saw the user.
 * Long.MAX_VALUE (foreground) and Long.MIN_VALUE (the others) mean "not since the meter started".
 */
public class SimpleAppUsage {
    public long foregroundTime = Long.MAX_VALUE;
    public long backgroundTime = Long.MIN_VALUE;
    public long stoppedTime = Long.MIN_VALUE;
    public long userInteraction = Long.MIN_VALUE;
}
