package nielsen.metersdk.collector;

/**
 * The collector as the app that runs the meter SDK sees it.
 */
public interface MeterSdkCollectorInterface {
    void addCollectionListener(CollectionListener collectionListener);

    void removeAllCollectionListeners();
}
