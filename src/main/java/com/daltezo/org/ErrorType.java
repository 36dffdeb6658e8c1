/*
 * Maps a server error code to a constant by a linear scan over values(), falling back to
 * SERVER_MESSAGE, so code 0 and any unlisted code resolve to the same constant.
 */
package com.daltezo.org;

/**
 * Errors reported by the shop server. Id 0 and -1 show the server's own message; id 0 also takes
 * that message as its name (Utils.getErrors).
 */
public enum ErrorType {
	SERVER_MESSAGE(0, ""), UNKNOWN_ERROR(-1, "Ein unbekannter Fehler ist aufgetreten.");

	private int id;
	private String name;

	ErrorType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Never null: a code without its own constant gives SERVER_MESSAGE.
	 */
	public static ErrorType getErrorType(int code) {
		for (ErrorType errorType : ErrorType.values()) {
			if (errorType.getId() == code) {
				return errorType;
			}
		}
		return SERVER_MESSAGE;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Enum constants are single instances, so a name set here is seen by every later caller of
	 * that constant until it is set again.
	 */
	public void setName(String name) {
		this.name = name;
	}
}
