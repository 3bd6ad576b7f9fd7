package nielsen.metersdk.meters.media.advertisement;

/**
 * One span of media playback, from its start to its end time.
 */
public class Duration {
    private final long durationStartTime;
    private final long durationEndTime;

    public Duration(long durationStartTime, long durationEndTime) {
        this.durationStartTime = durationStartTime;
        this.durationEndTime = durationEndTime;
    }

    public long getDurationStartTime() {
        return durationStartTime;
    }

    public long getDurationEndTime() {
        return durationEndTime;
    }
}
