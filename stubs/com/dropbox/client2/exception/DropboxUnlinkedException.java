// Stand-in for the Dropbox client library: thrown while the session is not linked.
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {

	public DropboxUnlinkedException() {
		super("Session not linked");
	}
}
