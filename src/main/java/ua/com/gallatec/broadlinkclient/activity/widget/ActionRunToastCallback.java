/*
 * One-argument Kotlin function that shows a short toast unless the widget-toast preference is off;
 * WidgetProvider hands it to BackgroundTask along with the action to run.
 */
package ua.com.gallatec.broadlinkclient.activity.widget;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import ua.com.gallatec.broadlinkclient.R;
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys;

final class ActionRunToastCallback extends Lambda implements Function1 {
  final Context context;

   ActionRunToastCallback(Context context) {
    super(1);
    this.context = context;
  }

  @Override
  public Object invoke(Object result) {
    // Any non-Unit argument throws ClassCastException here; null fails the check in
    // showRmActionToast.
    this.showRmActionToast((Unit) result);
    return Unit.INSTANCE;
  }

  public final void showRmActionToast( Unit it) {
    Intrinsics.checkParameterIsNotNull(it, "it");
    // The default of true shows the toast when the preference has never been saved.
    if (PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(PreferenceKeys.keys.getWidgetToastKey(), true)) {
      Toast.makeText(this.context, this.context.getString(R.string.notification_rm_action_run), Toast.LENGTH_SHORT).show();
    }

  }
}
