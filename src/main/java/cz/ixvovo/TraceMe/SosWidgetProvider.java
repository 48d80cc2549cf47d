package cz.ixvovo.TraceMe;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import cz.sherlogtrace.movistarcl.traceme.R;

/**
 * Appwidget provider class
 */
public class SosWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An empty array updates nothing.
        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Create an intent to launch ActivitySosDialog
            Intent intent = new Intent(context, ActivitySosDialog.class);

            // Request code 0 and flags 0 for every widget, so all widget instances share one
            // PendingIntent that opens ActivitySosDialog. Per-widget extras would need distinct
            // request codes.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, 0);

            // Get the layout for the App Widget and attach an onClick listener to
            // the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sos_widget);
            views.setOnClickPendingIntent(R.id.sosBtn, pendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
