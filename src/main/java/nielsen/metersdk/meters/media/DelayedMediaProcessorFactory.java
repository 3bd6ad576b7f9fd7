package nielsen.metersdk.meters.media;

public class DelayedMediaProcessorFactory {
    private static final DelayedMediaProcessorBase instance = new DelayedMediaProcessorBase();

    public static DelayedMediaProcessorBase getInstance() {
        return instance;
    }
}
