package nielsen.metersdk.models;

/**
 * Decides whether an action event is kept. This default keeps every event.
 */
public class ChimeraActionEventFilterVisitor {
    private static final ChimeraActionEventFilterVisitor instance = new ChimeraActionEventFilterVisitor();

    public static ChimeraActionEventFilterVisitor getInstance() {
        return instance;
    }

    /**
     * Returns true to keep the event with this action, false to drop it.
     */
    public boolean visit(String tag, String action) {
        return true;
    }
}
