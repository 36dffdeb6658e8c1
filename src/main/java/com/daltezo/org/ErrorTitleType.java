/*
 * Maps a server error code to a dialog title by a linear scan over the constants; only -1 has a
 * title, so every other code gives null and callers must handle that.
 */
package com.daltezo.org;

/**
 * Dialog titles for server error codes.
 */
public enum ErrorTitleType {
	UNKNOWN_ERROR(-1, "Fehler");

	private int code;
	private String name;

	ErrorTitleType(int code, String name) {
		this.code = code;
		this.name = name;
	}

	/**
	 * Null when the code has no title of its own.
	 */
	public static ErrorTitleType getErrorType(int code) {
		for (ErrorTitleType titleType : ErrorTitleType.values()) {
			if (titleType.code == code) {
				return titleType;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}
}
