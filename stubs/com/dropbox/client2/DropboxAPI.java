// Stand-in for the Dropbox client library's DropboxAPI: files go to and come from the session's local folder instead of Dropbox's servers.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<S extends AndroidAuthSession> {

	private final S session;

	public DropboxAPI(S session) {
		this.session = session;
	}

	private File remoteFile(String path) throws DropboxException {
		if (!session.isLinked())
			throw new DropboxUnlinkedException();
		return new File(session.getRoot(), path);
	}

	public UploadRequest putFileOverwriteRequest(String path, InputStream is, long length,
			ProgressListener listener) throws DropboxException {
		return new UploadRequest(remoteFile(path), is, length, listener);
	}

	public void getFile(String path, String rev, OutputStream os, ProgressListener listener)
			throws DropboxException {
		File file = remoteFile(path);
		if (!file.isFile())
			throw new DropboxServerException(404, "File not found: " + path);
		try {
			InputStream is = new FileInputStream(file);
			try {
				copy(is, os, file.length(), listener, null);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new DropboxIOException(e);
		}
	}

	private static void copy(InputStream is, OutputStream os, long total,
			ProgressListener listener, UploadRequest request) throws IOException,
			DropboxPartialFileException {
		byte[] buffer = new byte[8192];
		long done = 0;
		long lastReport = 0;
		int n;
		while ((n = is.read(buffer)) != -1) {
			if (request != null && request.aborted)
				throw new DropboxPartialFileException("Aborted after " + done + " bytes");
			os.write(buffer, 0, n);
			done += n;
			long now = System.currentTimeMillis();
			if (listener != null && (now - lastReport >= listener.progressInterval() || done == total)) {
				listener.onProgress(done, total);
				lastReport = now;
			}
		}
	}

	public static class UploadRequest {

		private final File target;
		private final InputStream is;
		private final long length;
		private final ProgressListener listener;
		private volatile boolean aborted;

		UploadRequest(File target, InputStream is, long length, ProgressListener listener) {
			this.target = target;
			this.is = is;
			this.length = length;
			this.listener = listener;
		}

		/**
		 * Where the library sends the data to Dropbox's servers, this stub writes a sibling
		 * ".part" file and renames it over the target; abort only acts between 8192-byte chunks.
		 */
		public void upload() throws DropboxException {
			File part = new File(target.getPath() + ".part");
			target.getParentFile().mkdirs();
			try {
				OutputStream os = new FileOutputStream(part);
				try {
					copy(is, os, length, listener, this);
				} finally {
					os.close();
					is.close();
				}
				if (!part.renameTo(target))
					throw new IOException("Cannot write " + target);
			} catch (IOException e) {
				throw new DropboxIOException(e);
			} finally {
				part.delete();
			}
		}

		public void abort() {
			aborted = true;
		}
	}
}
