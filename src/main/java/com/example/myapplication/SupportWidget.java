/*
 * Gives each home-screen widget instance a widget_support layout whose text and root view both
 * open a fixed web page through one immutable PendingIntent, then pushes those views to the
 * AppWidgetManager.
 */
package com.example.myapplication;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

public class SupportWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {

            // 1. تجهيز الأمر الوسيط
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example"));
            // A new task is required because the activity is started from a widget context that
            // has no task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Request code 0 is the same for every instance, so all widgets share one
            // PendingIntent, which FLAG_UPDATE_CURRENT refreshes in place.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // 2. ربط الأمر بالعناصر
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_support);

            // ربط الزرار والخلفية دفعة واحدة
            views.setOnClickPendingIntent(R.id.widget_text, pendingIntent);
            // Binding the root as well makes a tap anywhere on the widget, not only on its text,
            // open the page.
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
