package nielsen.metersdk.links;

import android.content.Context;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * The server link lists that the configuration stores as parameters (one JSON link per value),
 * and the choice of a link by locale.
 */
public class LinkUtils {
    private static final String TAG = "NMS:LinkUtils";
    private static final LinkUtils instance = new LinkUtils();

    private final LinkJson linkJson = LinkJson.getInstance();

    public static LinkUtils getInstance() {
        return instance;
    }

    public void saveMultilanguageLinks(Context context, String name, List<MultilanguageLink> links) throws JSONException {
        Set<String> values = new HashSet<>();
        for (MultilanguageLink link : links) {
            values.add(linkJson.toJSON(link));
        }
        MeterSdkParams.getInstance().setParamValues(context, name, values);
    }

    private List<MultilanguageLink> loadMultilanguageLinks(Context context, String name) {
        List<MultilanguageLink> links = new ArrayList<>();
        for (String value : MeterSdkParams.getInstance().getParamValues(context, name)) {
            try {
                links.add(linkJson.fromJSON(value));
            } catch (JSONException e) {
                FDL.e(TAG, "Exception", e);
            }
        }
        return links;
    }

    /**
     * The link of the list name for the locale, else the default link.
     */
    public String selectLink(Context context, String name, Locale locale) {
        return selectLink(context, name, locale, true);
    }

    /**
     * The link of the list name for the current locale.
     */
    public String selectLink(Context context, String name, boolean useDefault) {
        return selectLink(context, name, LocaleUtils.getInstance().getCurrentLocale(context), useDefault);
    }

    /**
     * The link whose language matches the locale (language and country first, then language alone).
     * Failing that, when useDefault is set, the link marked default, or else the first one. Null
     * when the list is empty or unknown.
     */
    public String selectLink(Context context, String name, Locale locale, boolean useDefault) {
        List<MultilanguageLink> links = loadMultilanguageLinks(context, name);
        String tag = locale.toLanguageTag();
        String language = locale.getLanguage();
        MultilanguageLink languageMatch = null;
        MultilanguageLink defaultLink = null;
        for (MultilanguageLink link : links) {
            String linkLanguage = link.getLanguage() == null ? "" : link.getLanguage().replace('_', '-');
            if (linkLanguage.equalsIgnoreCase(tag)) {
                return link.getLink();
            }
            if (languageMatch == null && linkLanguage.equalsIgnoreCase(language)) {
                languageMatch = link;
            }
            if (defaultLink == null && link.isDefault()) {
                defaultLink = link;
            }
        }
        if (languageMatch != null) {
            return languageMatch.getLink();
        }
        if (!useDefault || links.isEmpty()) {
            return null;
        }
        return (defaultLink != null ? defaultLink : links.get(0)).getLink();
    }
}
