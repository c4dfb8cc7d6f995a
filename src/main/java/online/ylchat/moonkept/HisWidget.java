/*
 * Builds the widget's views for each placed instance. onUpdate fills every id it is given from
 * that id's current size options, and a resize rebuilds only that id from the new options, both
 * through StreamUtils.createResponsiveViews.
 */
package online.ylchat.moonkept;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import unnamed.StreamUtils;

/** The home-screen widget: shows the person and line saved under moonkept_widget/data. */
public class HisWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            manager.updateAppWidget(id, StreamUtils.createResponsiveViews(context, manager.getAppWidgetOptions(id)));
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        manager.updateAppWidget(id, StreamUtils.createResponsiveViews(context, options));
    }
}
