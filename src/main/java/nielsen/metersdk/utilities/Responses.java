package nielsen.metersdk.utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Labels for the HTTP response codes of the servers; each subclass fills in its own.
 */
public class Responses {
    public final Map<Integer, String> PLV_RESPONSES = new HashMap<>();
}
