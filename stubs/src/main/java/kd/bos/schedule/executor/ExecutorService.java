/* Stand-in of the platform: the scheduler's executor, reached for its object factory. */
package kd.bos.schedule.executor;

public final class ExecutorService {
    private static final ExecutorService INSTANCE = new ExecutorService();
    private final ObjectFactory objectFactory = new ObjectFactory();

    private ExecutorService() {
    }

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }
}
