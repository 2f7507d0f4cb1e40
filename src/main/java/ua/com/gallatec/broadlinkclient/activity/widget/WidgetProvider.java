/*
 * Home-screen widget receiver that renders each widget from its saved WidgetAction and, when
 * tapped, runs that action through a BackgroundTask. updateWidget builds the view and a click
 * PendingIntent that sends ACTION_APPWIDGET_UPDATE with the widget's single id back to this class.
 * onReceive catches that broadcast, loads the action, hands it to runWidgetAction and redraws.
 * Saved actions are read through WidgetConfigureActivity.Companion, which onDeleted also uses to
 * remove them. Device commands go through the injected broadlinkApi.
 */
package ua.com.gallatec.broadlinkclient.activity.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import ua.com.gallatec.broadlinkclient.BackgroundTask;
import ua.com.gallatec.broadlinkclient.BitmapUtils;
import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.HexNetUtils;
import ua.com.gallatec.broadlinkclient.R;
import ua.com.gallatec.broadlinkclient.dagger.App;
import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager;
import ua.com.gallatec.broadlinkclient.model.WidgetAction;

public final class WidgetProvider extends AppWidgetProvider {

    /**
     * Set by the app component's inject call in the constructor; read only through
     * getBroadlinkApi, which throws while it is null.
     */
    public BroadlinkApi broadlinkApi;
    /**
     * Log tag used by every log call here, including the one in the anonymous error function via
     * getTag.
     */
    private final String tag = "WidgetConfigureActivity";


    public WidgetProvider() {
        App.getAppComponent().inject(this);
    }

    /**
     * Static accessor so the anonymous Function1 in runWidgetAction can read the private tag of
     * its enclosing provider.
     */
    public static final String getTag(WidgetProvider provider) {
        return provider.tag;
    }

    /**
     * Wraps the action in three functions for BackgroundTask: the work, ActionRunToastCallback as
     * the result function, and an error function; it then calls execute(). The device is looked up
     * by the action's MAC each time the work runs.
     */
    private final void runWidgetAction(final WidgetAction action, final Context context) {
        try {
            new BackgroundTask<>(new Function0() {
                final void runAction() {
                    if (action.getActionType() == WidgetAction.WidgetActionType.RM) {
                        getBroadlinkApi().sendData(
                                DatabaseHelperManager.getHelper().getDeviceDao().getDeviceById(action.getDeviceMac()),
                                HexNetUtils.fromHex(action.getData()));
                    }
                    // SP data must parse as an integer: "0" turns the socket off, "1" turns it on,
                    // and any other number does nothing; a non-numeric value throws
                    // NumberFormatException inside the work function.
                    if (action.getActionType() == WidgetAction.WidgetActionType.SP) {
                        int data = Integer.parseInt(action.getData());
                        if (data == 0) {
                            getBroadlinkApi().setSocketPower(DatabaseHelperManager.getHelper().getDeviceDao().getDeviceById(action.getDeviceMac()), false);
                        }
                        if (data == 1) {
                            getBroadlinkApi().setSocketPower(DatabaseHelperManager.getHelper().getDeviceDao().getDeviceById(action.getDeviceMac()), true);
                        }
                    }
                }

               @Override
                public Object invoke() {
                    runAction();
                    return Unit.INSTANCE;
                }
            }, new ActionRunToastCallback(context), new Function1() {
                @Override
                public Object invoke(Object o) {
                    return showError((Exception) o);
                }

                // Logs the failure and posts the toast to the main looper, so the toast is shown
                // on the main thread whichever thread invokes this; the returned boolean is
                // whether the post was queued.
                private boolean showError (final Exception exception) {
                        Log.w(getTag(WidgetProvider.this), "Error: ", exception);
                    return  new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.error_unable_change_state), Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }
            ).execute();
        } catch (Exception e) {
            // Only catches what building the task or calling execute() throws on this thread.
            Log.w(tag, "Something goes wrong: ", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(intent, "intent");
        // The base class dispatches standard broadcasts; for ACTION_APPWIDGET_UPDATE it calls
        // onUpdate only when the plural EXTRA_APPWIDGET_IDS array is present, which the click
        // intent from updateWidget lacks.
        super.onReceive(context, intent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (intent.getAction() != null && Intrinsics.areEqual(intent.getAction(), AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The single-id extra is what the click intent carries; a system update without it
                // yields INVALID_APPWIDGET_ID and skips this branch. For example, tapping widget 7
                // runs widget 7's saved action and then redraws widget 7.
                int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

                    WidgetAction widgetAction = WidgetConfigureActivity.Companion.load(context, String.valueOf(appWidgetId));
                    if (widgetAction != null) {
                        runWidgetAction(widgetAction, context);
                    }
                    Intrinsics.checkExpressionValueIsNotNull(appWidgetManager, "appWidgetManager");
                    updateWidget(context, appWidgetManager, appWidgetId);
                }
            }
        }

        // A configure broadcast with an id only redraws that widget; no action runs.
        if (intent.getAction() != null && Intrinsics.areEqual(intent.getAction(), AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    Intrinsics.checkExpressionValueIsNotNull(appWidgetManager, "appWidgetManager");
                    updateWidget(context, appWidgetManager, appWidgetId);
                }
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(appWidgetManager, "appWidgetManager");
        updateWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * Always pushes a RemoteViews for the id, so a widget with no saved action gets the bare
     * layout without click handlers.
     */
    public final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(appWidgetManager, "appWidgetManager");

        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using the widget id as the request code keeps each widget's PendingIntent distinct,
        // since intents differing only in extras count as equal. If widgets 5 and 7 shared one
        // code, flag 0 would hand back the first intent, still carrying id 5.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_dynamic);
        WidgetAction widgetAction = WidgetConfigureActivity.Companion.load(context, String.valueOf(appWidgetId));
        if (widgetAction != null) {
            try {
                remoteViews.setImageViewBitmap(R.id.widget_icon, BitmapUtils.INSTANCE.decodeBase64ToBitmap(widgetAction.getImageBase64()));
                remoteViews.setTextViewText(R.id.widget_text, widgetAction.getName());
                remoteViews.setOnClickPendingIntent(R.id.widget_icon, pendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.widget_text, pendingIntent);
            } catch(Exception e) {
                Log.w(tag, "Removed widget: " + appWidgetId);
            }
        }
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(appWidgetManager, "appWidgetManager");
        Intrinsics.checkParameterIsNotNull(appWidgetIds, "appWidgetIds");
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(appWidgetIds, "appWidgetIds");
        // Deletes the saved WidgetAction for each removed id through the same store that load
        // reads from.
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            WidgetConfigureActivity.Companion.remove(context, String.valueOf(appWidgetId));
            Log.d(tag, "Removed widget: " + appWidgetId);
        }
    }

    /**
     * Throws UninitializedPropertyAccessException when injection left broadlinkApi null, instead
     * of returning null to the caller.
     */
    public  final   BroadlinkApi getBroadlinkApi() {
    BroadlinkApi api = this.broadlinkApi;
    if (api == null) {
      Intrinsics.throwUninitializedPropertyAccessException("broadlinkApi");
    }

    return api;
  }
}
