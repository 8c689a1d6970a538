// Stand-in for the Dropbox client library's AndroidAuthSession: linking is a flag in preferences, the "remote" files live in FOLDER on external storage.
package com.dropbox.client2.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class AndroidAuthSession {

	public static final String FOLDER = "DropboxStandIn";

	private final SharedPreferences prefs;

	public AndroidAuthSession(Context context) {
		prefs = context.getSharedPreferences(FOLDER, Context.MODE_PRIVATE);
	}

	public File getRoot() {
		return new File(Environment.getExternalStorageDirectory(), FOLDER);
	}

	public boolean isLinked() {
		return prefs.getBoolean("linked", false);
	}

	/** No server to ask here: the session is linked at once. */
	public void startAuthentication(Context context) {
		prefs.edit().putBoolean("linked", true).commit();
	}

	public void unlink() {
		prefs.edit().putBoolean("linked", false).commit();
	}
}
