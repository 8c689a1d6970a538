/*
 * Each start exports the app's data through ExportImportTask.CreateExportXML into
 * ExpManager.backup, in the ExpManager/backup folder of external storage. It logs how long the
 * export took, then stops itself.
 */
package psv.apps.expmanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import psv.apps.expmanager.core.tasks.ExportImportTask;

public class BackupService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Log.w("ExpManager", "BackupService started");
		
		String path = Environment.getExternalStorageDirectory().toString() + "/ExpManager/backup";
		
		File dir = new File ( path );
		// mkdirs also creates any missing parent folders, so the export always has a folder to
		// write into.
		if (!dir.exists())
			dir.mkdirs();
		
		long curr = System.currentTimeMillis();
		
		try {
			ExportImportTask.CreateExportXML(this, path + "/ExpManager.backup", null);
			Log.w("ExpManager", "BackupService worked: " + String.valueOf(System.currentTimeMillis() - curr) + "ms");
		} catch (IOException e) {
			// A failed export is only printed, and the stopSelf call below still runs.
			e.printStackTrace();
		}
		
		stopSelf();
		
		return START_STICKY;
	}

}
