/*
 * Enumerates the channels through which an order was placed. Each constant carries an int code
 * from 0 to 9 equal to its declaration position. getOrderType maps a code to its constant, and
 * getTypeName maps a code to a German display label.
 */
package com.daltezo.org.objects;

public enum OrderType {
	kORDERED_BY_MAIL(0), kORDERED_BY_TELEPHONE(1), kORDERED_BY_FAX(2), kORDERED_BY_ADDTION(3), kORDERED_BY_INTERNET(
			4), kORDERED_BY_MANAGER(5), kORDERED_BY_CALL_CENTER(6), kORDERED_BY_EMAIL(7), kORDERED_BY_BANK(
			8), kORDERED_BY_CASH(9);

	int value;

	private OrderType(int ordertype) {
		this.value = ordertype;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Reads only its argument, not this constant's value, so every constant returns the same label
	 * for a given code. Codes outside 0 to 9 give "".
	 */
	public String getTypeName(int value) {
		String typeName;
		switch (value) {
		case 0:
			typeName = "Schriftlich";
			break;

		case 1:
			typeName = "Telefonisch";
			break;
		case 2:
			typeName = "Per Fax";
			break;
		case 3:
			typeName = "Nechtrag";
			break;
		case 4:
			typeName = "Internet";
			break;
		case 5:
			typeName = "Verkaufsbreater";
			break;

		case 6:
			typeName = "WSC/Callcenter";
			break;

		case 7:
			typeName = "E-Mail";
			break;

		case 8:
			typeName = "Bestellschein";
			break;
		case 9:
			typeName = "Barverkauf";
			break;
		default:
			typeName = "";
		}
		return typeName;
	}

	public static OrderType getOrderType(int value) {
		OrderType type;
		switch (value) {

		case 0:
			type = kORDERED_BY_MAIL;
			break;
		case 1:
			type = kORDERED_BY_TELEPHONE;
			break;
		case 2:
			type = kORDERED_BY_FAX;
			break;
		case 3:
			type = kORDERED_BY_ADDTION;
			break;
		case 4:
			type = kORDERED_BY_INTERNET;
			break;
		case 5:
			type = kORDERED_BY_MANAGER;
			break;
		case 6:
			type = kORDERED_BY_CALL_CENTER;
			break;
		case 7:
			type = kORDERED_BY_EMAIL;
			break;
		case 8:
			type = kORDERED_BY_BANK;
			break;
		case 9:
			type = kORDERED_BY_CASH;
			break;
		// Unknown codes, including negatives, resolve to kORDERED_BY_MAIL.
		default:
			type = kORDERED_BY_MAIL;
		}
		return type;
	}
}
