package com.melvavan.paperquid.custom.lanemondial.lanemondial.exceptions;

import android.os.Bundle;

/**
 * Exception similar to RemoteException, only subclasses of Exception what allows
 * custom exceptions for each command. Additionally it keeps a reference to the
 * command that has caused the exception.
 * 
 */
public class InvalidCommandException extends CommandException {
	private static final long serialVersionUID = -3894596093292713864L;

	/**
	 * Every constructor requires the command argument, so getCommand can report which command was
	 * rejected. A null Bundle is still accepted and stored as given.
	 */
	public InvalidCommandException(Bundle command) {
		super(command);
	}

	public InvalidCommandException(Bundle command, String detailMessage,
			Throwable throwable) {
		super(command, detailMessage, throwable);
	}

	public InvalidCommandException(Bundle command, String detailMessage) {
		super(command, detailMessage);
	}

	public InvalidCommandException(Bundle command, Throwable throwable) {
		super(command, throwable);
	}
}
