package unnamed;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A generated message; c(3) builds its message info. */
public abstract class v20 {
    private static final Map<Class<?>, v20> defaults = new ConcurrentHashMap<>();

    /** The default instance of a generated message class. */
    public static <T extends v20> T d(Class<T> clazz) {
        return clazz.cast(defaults.computeIfAbsent(clazz, c -> {
            try {
                Constructor<?> constructor = c.getDeclaredConstructor();
                constructor.setAccessible(true);
                return (v20) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    /** Runs the generated dynamic method number method. */
    protected abstract Object c(int method);
}
