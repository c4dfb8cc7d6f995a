package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IndexProgressionIterator implements Iterator<Integer> {
    public boolean hasNext;
    private int next;
    private final int last;
    private final int step;

    public IndexProgressionIterator(int first, int last, int step) {
        this.next = first;
        this.last = last;
        this.step = step;
        this.hasNext = first <= last;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public Integer next() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        int value = next;
        hasNext = (long) value + step <= last;
        next = value + step;
        return value;
    }
}
