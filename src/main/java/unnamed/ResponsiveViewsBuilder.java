package unnamed;

import android.util.SizeF;
import android.widget.RemoteViews;
import java.util.Map;

public final class ResponsiveViewsBuilder {
    private ResponsiveViewsBuilder() {
    }

    /** Views from which the launcher picks by the widget's size (API 31+). */
    public static RemoteViews build(Map<SizeF, RemoteViews> views) {
        return new RemoteViews(views);
    }
}
