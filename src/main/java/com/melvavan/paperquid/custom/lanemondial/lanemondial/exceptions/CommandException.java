package com.melvavan.paperquid.custom.lanemondial.lanemondial.exceptions;

import android.os.Bundle;

/**
 * Exception similar to RemoteException, only subclasses of Exception what allows
 * custom exceptions for each command. Additionally it keeps a reference to the
 * command that has caused the exception.
 * 
 */
public class CommandException extends Exception {
	private static final long serialVersionUID = 4158345787559627926L;

	/**
	 * Bundle describing the command that failed. It is null when a constructor without a Bundle
	 * was used, so callers of getCommand must handle null.
	 */
	private Bundle command;

	public CommandException() {
		this((Bundle) null);
	}

	public CommandException(Bundle command) {
		setCommand(command);
	}

	public CommandException(String detailMessage, Throwable throwable) {
		this((Bundle) null, detailMessage, throwable);
	}

	public CommandException(Bundle command, String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);

		setCommand(command);
	}

	public CommandException(String detailMessage) {
		this((Bundle) null, detailMessage);
	}

	public CommandException(Bundle command, String detailMessage) {
		super(detailMessage);

		setCommand(command);
	}

	public CommandException(Throwable throwable) {
		this((Bundle) null, throwable);
	}

	public CommandException(Bundle command, Throwable throwable) {
		super(throwable);

		setCommand(command);
	}

	public Bundle getCommand() {
		return command;
	}

	/**
	 * Protected so subclasses can attach or replace the command after construction.
	 */
	protected void setCommand(Bundle command) {
		this.command = command;
	}
}
