/*
 * An unchangeable list over a copy of the constructor's items, read by index or searched. HOLDER
 * wraps one shared empty instance.
 */
package unnamed;

import java.util.Objects;

/** An unchangeable list. */
public final class ObjectList {
    public static final ListHolder HOLDER = new ListHolder(new ObjectList());

    private final Object[] items;

    public ObjectList(Object... items) {
        // The clone keeps later changes to the caller's array out of this list.
        this.items = items.clone();
    }

    public boolean isEmpty() {
        return items.length == 0;
    }

    public int size() {
        return items.length;
    }

    public Object get(int index) {
        return items[index];
    }

    public boolean contains(Object item) {
        for (Object element : items) {
            if (Objects.equals(element, item)) {
                return true;
            }
        }
        return false;
    }
}
