/*
 * On any broadcast it receives, it starts a repeating wake-up alarm that broadcasts to
 * SchedulerEventReceiver every 12 hours. StartTaskScheduler is public and static, so other code
 * can start the same schedule directly.
 */
package psv.apps.expmanager.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

import psv.apps.expmanager.core.utils.Utils;

public class BootReciever extends BroadcastReceiver {
	
	/**
	 * 12 * 60 * 60 * 1000 = 43,200,000 ms, which is well within int range.
	 */
	static final private int EXEC_INTERVAL = 12 * 60 * 60 * 1000;
	
	@Override
	public void onReceive(Context context, Intent intent) {		
		StartTaskScheduler(context);
	}
	
	public static void StartTaskScheduler(Context context)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intentSchedulEvent = new Intent(context, SchedulerEventReceiver.class);
		// Request code 0 with FLAG_CANCEL_CURRENT cancels the pending broadcast left by an earlier
		// call, so only the latest schedule delivers.
		PendingIntent intentExecuted = PendingIntent.getBroadcast(context, 0, intentSchedulEvent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Calendar calendar = Utils.getCurrCalendar();
		// The first trigger is the time given by Utils.getCurrCalendar, and it then repeats every
		// EXEC_INTERVAL.
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), EXEC_INTERVAL, intentExecuted);
		
		Log.i("Expense Manager", "ExpManTaskSheduler Started");
	}
}
