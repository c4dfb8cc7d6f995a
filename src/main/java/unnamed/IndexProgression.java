package unnamed;

import java.util.Iterator;

/** The ints from first to last (inclusive) by a positive step. */
public final class IndexProgression implements Iterable<Integer> {
    public static final IndexProgression EMPTY = new IndexProgression(1, 0, 1);

    public final int first;
    public final int last;
    public final int step;

    public IndexProgression(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new IndexProgressionIterator(first, last, step);
    }
}
