package nielsen.metersdk.meters.media.validation;

import java.util.List;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.models.MediaEvent;
import nielsen.metersdk.models.MediaInfo;

/**
 * Whether an event may open or close a media session's duration: it must carry a state, and an
 * event that no single package caused must have happened while the session's package had a
 * media session.
 */
public class MediaValidator {
    private static final String TAG = "NGM:MediaValidator";

    public boolean isValidForDuration(MediaInfo mediaInfo, MediaEvent mediaEvent, StringBuilder sb) {
        List<String> packageHistory = mediaEvent.getPackageHistory();
        boolean valid = mediaEvent.rawData != null && (packageHistory == null || packageHistory.contains(mediaInfo.getPackageName()));
        sb.delete(0, sb.length());
        sb.append("isValidForDuration - ");
        mediaInfo.appendIdentifier(sb);
        sb.append(" ").append(mediaEvent.getEvent()).append(" ").append(mediaEvent.rawData).append(" ").append(valid);
        FDL.d(TAG, sb.toString());
        return valid;
    }
}
