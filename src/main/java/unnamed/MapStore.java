package unnamed;

import java.util.Collections;
import java.util.Map;

/** An unchangeable map, made by {@link ResultBuilder}. */
public final class MapStore {
    public static final MapStore EMPTY = new MapStore(Collections.emptyMap());

    private final Map<Object, Object> map;

    MapStore(Map<Object, Object> map) {
        this.map = map;
    }

    /** The value of the key, or null. */
    public Object get(Object key) {
        return map.get(key);
    }
}
