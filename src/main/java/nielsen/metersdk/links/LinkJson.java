package nielsen.metersdk.links;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A MultilanguageLink as JSON: {"language": "en", "default": true, "link": "https://..."}.
 * "lang" and "text" are read where "language" and "link" are missing.
 */
public class LinkJson {
    private static final LinkJson instance = new LinkJson();

    public static LinkJson getInstance() {
        return instance;
    }

    public MultilanguageLink fromJSON(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        String language = jsonObject.optString("language", jsonObject.optString("lang", null));
        String link = jsonObject.optString("link", jsonObject.optString("text", null));
        return new MultilanguageLink(language, jsonObject.optBoolean("default", false), link);
    }

    public String toJSON(MultilanguageLink link) throws JSONException {
        return new JSONObject().put("language", link.getLanguage()).put("default", link.isDefault())
                .put("link", link.getLink()).toString();
    }
}
