package nielsen.metersdk.utilities;

/**
 * The link lists that the collection posts to; the requests choose their links through LinkUtils.
 */
public class CollectionLinks {
    private static final CollectionLinks instance = new CollectionLinks();

    public static CollectionLinks getInstance() {
        return instance;
    }
}
