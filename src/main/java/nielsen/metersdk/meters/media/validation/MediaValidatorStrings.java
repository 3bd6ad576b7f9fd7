package nielsen.metersdk.meters.media.validation;

/**
 * The reasons that the duration rules give for keeping or nullifying a duration.
 */
public class MediaValidatorStrings {
    private static final MediaValidatorStrings instance = new MediaValidatorStrings();

    public final String AUDIO_LOSS_ENDING = "audio loss ending";
    public final String NO_AUDIO_LOSS_ENDING = "no audio loss ending";
    public final String NO_AUDIO_LOSS_WHILE_IN_PIP = "no audio loss while in picture in picture";
    public final String NO_PACKAGE_SPECIFIC_EVENT_USED_IN_DURATION = "no package specific event used in duration";
    public final String NO_PIP_CLASS_END_EVENT = "no picture in picture class end event";
    public final String PACKAGE_SPECIFIC_EVENT_USED_IN_DURATION_WITH_MORE_THAN_ONE_TYPE_OF_PLAYBACK_STATES = "package specific event used in duration with more than one type of playback states";

    public static MediaValidatorStrings getInstance() {
        return instance;
    }
}
