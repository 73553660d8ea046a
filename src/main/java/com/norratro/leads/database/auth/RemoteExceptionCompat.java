/*
 * A RemoteException that carries a message: the constructor stores it in a field, and getMessage
 * returns that field.
 */
package com.norratro.leads.database.auth;

import android.os.RemoteException;

public class RemoteExceptionCompat extends RemoteException {

	private static final long serialVersionUID = -3961722830098757671L;
	private String message;

	public RemoteExceptionCompat(String s) {
		super();
		message = s;
	}

	@Override
	public String getMessage() {
		return message;
	}

}
