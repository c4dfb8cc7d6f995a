package unnamed;

import android.os.Trace;

/** Traces labelled sections of work; an instance also serves as a shared lock. */
public final class Tracer {
    public void beginSection(String label) {
        Trace.beginSection(label);
    }

    public void endSection() {
        Trace.endSection();
    }
}
