// Stand-in for the Dropbox client library: an error status from the (here local) server, with its body.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

	public final int error;
	public final Body body;

	public DropboxServerException(int error, String message) {
		super(message);
		this.error = error;
		body = new Body();
		body.error = message;
	}

	public static class Body {
		public String error;
		public String userError;
	}
}
