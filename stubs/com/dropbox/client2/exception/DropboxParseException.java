// Stand-in for the Dropbox client library: an answer that could not be read.
package com.dropbox.client2.exception;

public class DropboxParseException extends DropboxException {

	public DropboxParseException(String message) {
		super(message);
	}
}
