package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds a {@link MapStore}. The kind selects a behaviour of a merged class; only 1, the map builder, is used. */
public final class ResultBuilder {
    private final Map<Object, Object> entries;
    private Object duplicate;

    public ResultBuilder(int expectedSize, int kind) {
        this.entries = new LinkedHashMap<>(expectedSize * 2);
    }

    public ResultBuilder put(Object key, Object value) {
        if (duplicate == null && entries.containsKey(key)) {
            duplicate = key;
        }
        entries.put(key, value);
        return this;
    }

    /** The map; a key put twice keeps its last value, or throws when throwOnDuplicate is set. */
    public MapStore build(boolean throwOnDuplicate) {
        if (throwOnDuplicate && duplicate != null) {
            throw new IllegalArgumentException("Multiple entries with the same key: " + duplicate);
        }
        return new MapStore(new LinkedHashMap<>(entries));
    }
}
