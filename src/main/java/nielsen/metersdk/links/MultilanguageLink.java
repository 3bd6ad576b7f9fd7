package nielsen.metersdk.links;

/**
 * A server link for one language; one link of a list is the default.
 */
public class MultilanguageLink {
    private final String language;
    private final boolean isDefault;
    private final String link;

    public MultilanguageLink(String language, boolean isDefault, String link) {
        this.language = language;
        this.isDefault = isDefault;
        this.link = link;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public String getLink() {
        return link;
    }
}
