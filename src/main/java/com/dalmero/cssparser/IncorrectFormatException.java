package com.dalmero.cssparser;

/**
 * Thrown by CSSParser for text it cannot read; the code tells where it stopped.
 */
public class IncorrectFormatException extends Exception {
	public enum ErrorCode { FOUND_COLON_WHEN_READING_SELECTOR_NAME, FOUND_COLON_WHILE_READING_VALUE }

	public IncorrectFormatException(ErrorCode errorCode, String message) {
		super(errorCode + ": " + message);
	}
}
