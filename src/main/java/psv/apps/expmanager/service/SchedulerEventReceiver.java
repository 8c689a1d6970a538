/*
 * Gets the repeating alarm scheduled by BootReciever and starts ExpManTaskService, which decides
 * whether any scheduled tasks or notifications are due.
 */
package psv.apps.expmanager.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SchedulerEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i("ExpManager", "TaskSchedulerReceiver onReceive() called");
				
		Intent taskExecuteServiceIntent = new Intent(context, ExpManTaskService.class);
		context.startService(taskExecuteServiceIntent);
	}
}
