/*
 * Checked exception for a failed operation, built from a message, a cause, both or neither; it
 * adds no state of its own.
 */
package net.obmevia.api.filerelay.exception;

public class OperationFailException extends Exception {

	public OperationFailException() {
	}

	public OperationFailException(String message) {
		super(message);
	}

	public OperationFailException(Throwable cause) {
		super(cause);
	}

	public OperationFailException(String message, Throwable cause) {
		super(message, cause);
	}

}
