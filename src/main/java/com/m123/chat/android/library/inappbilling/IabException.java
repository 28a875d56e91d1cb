/*
 * Checked exception that carries an IabResult. The public constructors wrap a response code and a
 * message, optionally with a cause, into an IabResult. That result's message becomes the exception
 * message, and getResult returns the result.
 */
package com.m123.chat.android.library.inappbilling;

class IabException extends Exception {

	private static final long serialVersionUID = 1L;

	private IabResult mResult;

	private IabException(IabResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	private IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the IabResult (in an IabException). */
	public IabResult getResult() {
		return mResult;
	}
}
