/*
 * Checked exception carrying a message and optional cause, for failures while creating a session.
 */
package com.bridevia.arotcpcollector.session;

public class SessionCreateException extends Exception {

	private static final long serialVersionUID = 1L;

	public SessionCreateException(String message) {
		super(message);
	}
	public SessionCreateException(String message, Throwable cause) {
		super(message,cause);
	}
}
