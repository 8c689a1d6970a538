/*
 * Shows the accounts picked in the widget settings as one text block in every instance of the
 * widget, and a tap opens MainActivity. It redraws on the system's update broadcasts and on the
 * app's own preference-changed broadcast. Both paths end in onUpdate, which reads the choice from
 * the same preferences file the settings screen writes.
 */
package psv.apps.expmanager.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import psv.apps.expmanager.ExpManApp;
import psv.apps.expmanager.R;
import psv.apps.expmanager.activities.main.MainActivity;
import psv.apps.expmanager.activities.preferences.SetPassword;
import psv.apps.expmanager.core.bisnessobjects.Account;
import psv.apps.expmanager.core.bisnessobjects.Currensy;
import psv.apps.expmanager.core.utils.Utils;

/**
 * Home-screen widget listing the chosen accounts with their balances.
 */
public class ExpManWidgetProvider extends AppWidgetProvider {

	/** Preference with the chosen account ids as ",id,id,"; while it is unset every account is shown. */
	public static final String PREF_ACCOUNTS = "widgetaccounts";

	@Override
	public void onReceive(Context context, Intent intent) {
		// For the app's own broadcast, the ids of every instance of this provider are looked up
		// and all of them are refreshed at once.
		if ("psv.app.expmanager.WIDGET_PREFERENCE_CHANGED".equals(intent.getAction())) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, ExpManWidgetProvider.class)));
		} else {
			// Every other action, including the system update, goes through AppWidgetProvider's
			// own dispatch.
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
		String chosen = context.getSharedPreferences(SetPassword.PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_ACCOUNTS, null);
		StringBuilder text = new StringBuilder();
		for (Account a : ExpManApp.self().getDb().getObjectList(Account.class)) {
			// Uses the same match as the settings screen: an unset value shows every account,
			// otherwise the id must appear between commas.
			if (chosen == null || chosen.contains("," + a.getId() + ",")) {
				if (text.length() > 0)
					text.append('\n');
				// Each line is the name, a colon, the formatted balance, a space and the
				// currency's view. A newline goes only between lines, never before the first.
				text.append(a.getName()).append(": ").append(Utils.formatDoubleView(a.getBalance()))
						.append(' ').append(Currensy.getView(a.getCurrensy_Id()));
			}
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views.setTextViewText(R.id.WidgetAccountsText, text);
		views.setOnClickPendingIntent(R.id.WidgetAccountsText,
				PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0));
		// The same views are sent to every id passed in.
		manager.updateAppWidget(appWidgetIds, views);
	}
}
