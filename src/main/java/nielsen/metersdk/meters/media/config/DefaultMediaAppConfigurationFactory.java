/*
 * Builds the fallback MediaAppConfiguration named "default". It gathers default pieces from other
 * factories (validator, advert detectors, metadata and audio settings, app identity) and adds a
 * duration selection over one MediaSession2 calculator. The shared instance is made when the class
 * loads, and that in turn triggers those other factories' getInstance calls. The public
 * constructor builds a separate configuration each time it is called.
 */
package nielsen.metersdk.meters.media.config;

import java.util.ArrayList;
import java.util.List;

import nielsen.metersdk.meters.media.advertisement.AdvertDetector;
import nielsen.metersdk.meters.media.advertisement.AdvertDetectorFactory;
import nielsen.metersdk.meters.media.audio.AudioMediaAppConfiguration;
import nielsen.metersdk.meters.media.duration.DurationCalculator;
import nielsen.metersdk.meters.media.duration.MediaSession2DurationCalculator;
import nielsen.metersdk.meters.media.duration.selection.SimpleDurationSelection;
import nielsen.metersdk.meters.media.metadata.MetadataMediaAppConfiguration;
import nielsen.metersdk.meters.media.metadata.MetadataMediaAppConfigurationFactory;
import nielsen.metersdk.meters.media.validation.MediaValidator;
import nielsen.metersdk.meters.media.validation.MediaValidatorFactory;
import nielsen.metersdk.models.AppIdentity;
import nielsen.metersdk.models.AppIdentityFactory;

public class DefaultMediaAppConfigurationFactory {

    private static final DefaultMediaAppConfigurationFactory instance = new DefaultMediaAppConfigurationFactory();

    public final MediaValidator DEFAULT_MEDIA_VALIDATOR = MediaValidatorFactory.getInstances().DEFAULT_MEDIA_VALIDATOR;

    public final AdvertDetector DEFAULT_ADVERT_NON_DETECTION = AdvertDetectorFactory.getInstance().DEFAULT_ADVERT_NON_DETECTION;

    public final AdvertDetector DEFAULT_ADVERT_DETECTION = AdvertDetectorFactory.getInstance().DEFAULT_ADVERT_DETECTION;

    public final MetadataMediaAppConfiguration DEFAULT_METADATA_MEDIA_APP_CONFIGURATION = MetadataMediaAppConfigurationFactory.getInstance().DEFAULT_METADATA_MEDIA_APP_CONFIGURATION;

    public final AudioMediaAppConfiguration DEFAULT_AUDIO_MEDIA_APP_CONFIGURATION = AudioMediaAppConfiguration.getInstance();

    public final List<String> DEFAULT_VERSION_LIST = new ArrayList<>();

    public final MediaAppConfiguration DEFAULT_APP_CONFIGURATION;

    /**
     * Field initializers run before this body, so the DEFAULT_ fields are already set when they
     * are passed below.
     */
    public DefaultMediaAppConfigurationFactory()
    {
        AppIdentity appIdentity = AppIdentityFactory.getInstance().DEFAULT_APP_IDENTITY;
        DurationCalculator[] durationCalculators = new DurationCalculator[] { new MediaSession2DurationCalculator() };

        SimpleDurationSelection durationSelection = new SimpleDurationSelection( durationCalculators );

        // The non-detecting advert detector is the one passed here, while DEFAULT_ADVERT_DETECTION
        // stays only as a public field. DEFAULT_VERSION_LIST is passed while still empty.
        DEFAULT_APP_CONFIGURATION = new MediaAppConfiguration(
                "default", DEFAULT_VERSION_LIST, appIdentity, durationSelection, DEFAULT_MEDIA_VALIDATOR, DEFAULT_ADVERT_NON_DETECTION, DEFAULT_METADATA_MEDIA_APP_CONFIGURATION, DEFAULT_AUDIO_MEDIA_APP_CONFIGURATION, false, false, false, 0, false
        );
    }

    public static DefaultMediaAppConfigurationFactory getInstance()
    {
        return DefaultMediaAppConfigurationFactory.instance;
    }
}
