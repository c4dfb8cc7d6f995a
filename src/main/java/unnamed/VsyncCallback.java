package unnamed;

import android.view.Choreographer;

/** A vsync callback (API 33) with the choreographer it is posted to. */
public abstract class VsyncCallback implements Choreographer.VsyncCallback {
    public final Choreographer choreographer;

    protected VsyncCallback(Choreographer choreographer) {
        this.choreographer = choreographer;
    }
}
