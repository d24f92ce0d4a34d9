package com.melvavan.paperquid.custom.lanemondial.lanemondial.exceptions;

import android.os.Bundle;

/**
 * Exception similar to RemoteException, only subclasses of Exception what allows
 * custom exceptions for each command. Additionally it keeps a reference to the
 * command that has caused the exception.
 * 
 */
public class CommandExecutionException extends CommandException {
	private static final long serialVersionUID = -3894596093292713864L;

	/**
	 * Unlike the base class, every constructor here takes the command Bundle, so each instance is
	 * tied to a command. The Bundle itself may still be null.
	 */
	public CommandExecutionException(Bundle command) {
		super(command);
	}

	public CommandExecutionException(Bundle command, String detailMessage,
			Throwable throwable) {
		super(command, detailMessage, throwable);
	}

	public CommandExecutionException(Bundle command, String detailMessage) {
		super(command, detailMessage);
	}

	public CommandExecutionException(Bundle command, Throwable throwable) {
		super(command, throwable);
	}
}
