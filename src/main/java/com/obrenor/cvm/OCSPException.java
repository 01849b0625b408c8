/*
 * Checked exception that can carry an integer OCSP response status beside the usual message and
 * cause; no constructor sets that status, so it stays 0 until setOCSPResponseStatus is called.
 */
package com.obrenor.cvm;

public class OCSPException extends Exception {

	private static final long serialVersionUID = 3169511954532059756L;
	
	private int oCSPResponseStatus;

	public int getOCSPResponseStatus() {
		return oCSPResponseStatus;
	}

	public void setOCSPResponseStatus(int responseStatus) {
		oCSPResponseStatus = responseStatus;
	}

	public OCSPException() {
    }

    public OCSPException(String message) {
        super (message);
    }

    public OCSPException(Throwable cause) {
        super(cause);
    }

    public OCSPException(String message, Throwable cause) {
        super (message, cause);
    }
}
