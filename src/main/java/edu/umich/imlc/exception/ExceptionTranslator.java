package edu.umich.imlc.exception;

import edu.umich.imlc.protocolbuffer.IMLCProtocolBuffer.Exception_PB;

/** Turns an exception sent by a server back into a Java exception. */
public class ExceptionTranslator {
	/**
	 * Builds the named RuntimeException class with the message, or a plain RuntimeException when
	 * the class is unknown or not a RuntimeException.
	 */
	public static RuntimeException translate(Exception_PB exception) {
		try {
			// asSubclass throws ClassCastException for a class that is not a RuntimeException.
			// That lands in the fallback below.
			Class<? extends RuntimeException> type = Class.forName(exception.getExceptionClassName())
					.asSubclass(RuntimeException.class);
			// This needs a public constructor taking one String. Without one, the fallback is
			// used.
			return type.getConstructor(String.class).newInstance(exception.getMessage());
		} catch (Exception e) {
			// The fallback keeps the server's class name at the front of the message.
			return new RuntimeException(exception.getExceptionClassName() + ": " + exception.getMessage());
		}
	}
}
