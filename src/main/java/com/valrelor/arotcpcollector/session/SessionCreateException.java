package com.valrelor.arotcpcollector.session;

/**
 * Checked exception carrying a message and, in the second constructor, an underlying cause.
 */
public class SessionCreateException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SessionCreateException(String msg) {
		super(msg);
	}

	public SessionCreateException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
