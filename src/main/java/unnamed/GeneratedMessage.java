package unnamed;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A generated message; dynamicMethod(3) builds its message info. */
public abstract class GeneratedMessage {
    private static final Map<Class<?>, GeneratedMessage> defaults = new ConcurrentHashMap<>();

    /** The default instance of a generated message class. */
    public static <T extends GeneratedMessage> T getDefaultInstance(Class<T> clazz) {
        return clazz.cast(defaults.computeIfAbsent(clazz, c -> {
            try {
                Constructor<?> constructor = c.getDeclaredConstructor();
                constructor.setAccessible(true);
                return (GeneratedMessage) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    /** Runs the generated dynamic method number method. */
    protected abstract Object dynamicMethod(int method);
}
