/*
 * Keeps a queue of sample frames, added at the back and taken from the front, with a public count
 * kept beside the deque.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.Iterator;

/** Recent frames of samples, oldest first. */
public final class FrameBuffer implements Iterable<float[]> {
    private final ArrayDeque<float[]> frames = new ArrayDeque<>();
    /**
     * Every method here keeps size in step with the deque; writing it from outside breaks the
     * count.
     */
    public int size;

    public void addLast(float[] frame) {
        frames.addLast(frame);
        size++;
    }

    public float[] removeFirst() {
        size--;
        return frames.removeFirst();
    }

    public void clear() {
        frames.clear();
        size = 0;
    }

    @Override
    public Iterator<float[]> iterator() {
        return frames.iterator();
    }
}
