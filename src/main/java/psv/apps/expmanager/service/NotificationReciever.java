/*
 * Handles the notification alarm set by ExpManTaskService. It posts a status-bar notification with
 * the message extra and app name as title. Tapping it opens NotificationActivity with all the
 * original extras.
 */
package psv.apps.expmanager.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import psv.apps.expmanager.R;

public class NotificationReciever extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Bundle extras = intent.getExtras(); 
		// The operation id serves as both the request code and the notification id. Each operation
		// therefore keeps at most one notification, and a newer one replaces it.
		int id = extras.getInt(NotificationActivity.ID);
		String mess = extras.getString(NotificationActivity.MESSAGE);

		Intent notifyIntent = new Intent(context, NotificationActivity.class);
		// NEW_TASK is needed because the activity is started from a receiver context, not from an
		// activity.
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Every extra is copied, so NotificationActivity can read the detail fields.
		notifyIntent.putExtras(extras);
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
		nb.setSmallIcon(R.drawable.note_icon);
		// Tapping the notification also removes it.
		nb.setAutoCancel(true);
		nb.setTicker(mess);
		nb.setContentText(mess);
		nb.setContentIntent(contentIntent);
		nb.setWhen(System.currentTimeMillis());
		nb.setContentTitle(context.getString(R.string.app_name));
		nb.setDefaults( Notification.DEFAULT_SOUND );
		
		Notification notification = nb.build();

		mNM.notify(id, notification);
	}
}
