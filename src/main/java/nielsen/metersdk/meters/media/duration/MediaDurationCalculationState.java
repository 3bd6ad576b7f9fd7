package nielsen.metersdk.meters.media.duration;

/**
 * This enum determines the types of states needed to calculate the duration of the trip.
 */
public enum MediaDurationCalculationState {

    CALCULATION_STATE_None("None"),
    CALCULATION_STATE_Started("Started"),
    CALCULATION_STATE_Paused("Paused"),
    CALCULATION_STATE_Resumed("Resumed"),
    CALCULATION_STATE_End("End"),
    ;

    private final String name;

    MediaDurationCalculationState(String name) {
        this.name = name;
    }

    /**
     * Returns the short label, e.g. "Paused", not the constant name.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
