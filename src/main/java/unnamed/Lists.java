package unnamed;

import java.util.List;
import java.util.Set;

public final class Lists {
    private Lists() {
    }

    public static <T> List<T> take(List<T> list, int count) {
        return kotlin.collections.CollectionsKt.take(list, count);
    }

    public static <T> Set<T> toSet(Iterable<T> items) {
        return kotlin.collections.CollectionsKt.toSet(items);
    }
}
