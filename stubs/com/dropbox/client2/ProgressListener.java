// Stand-in for the Dropbox client library: transfer progress callback.
package com.dropbox.client2;

public abstract class ProgressListener {

	public long progressInterval() {
		return 500;
	}

	public abstract void onProgress(long bytes, long total);
}
