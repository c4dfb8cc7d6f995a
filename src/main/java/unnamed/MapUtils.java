/*
 * Builds maps from JsonPair arguments, such as the events sent on the sinks.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    /** An insertion-ordered map of the pairs. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> of(JsonPair... pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        // A repeated key keeps its first position but takes the last value.
        for (JsonPair pair : pairs) {
            map.put((K) pair.first, (V) pair.second);
        }
        return map;
    }
}
